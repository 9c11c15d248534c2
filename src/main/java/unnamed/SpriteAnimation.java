/*
 * Loads frame-based sprite animations from binary data and plays them back by drawing image
 * sub-rectangles chosen by the current frame. loadAnimationFile first tries to clone an animation
 * with the same id that is already loaded on the current map or in the actor table. If none is
 * found, it parses a stream with readAnimation, which reads slots, then part tables, then frame
 * specs, then patches, in that order. The character, pet and item factories then work out each
 * slot's image id from its id range and equipment values, and reload or clear that slot. At run
 * time advanceFrame walks the (part, delay) pairs of the selected frame spec, and draw renders
 * that part table plus any attachment, wing sub-animation, VIP pointer and flash stars, all
 * sharing the flags byte and the per-slot arrays.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation  {

	/**
	 * Bit masks over the single flags byte; each setter clears its own bit and then sets it on
	 * request, so the eight bits never affect one another.
	 */
	private static final byte MASK_VISIBLE         = (byte)0x80;
	private static final byte MASK_CENTERED        = (byte)0x20;
	private static final byte MASK_FLIPPED         = (byte)0x10;
	private static final byte MASK_HIDDEN          = (byte)0x40;
	private static final byte MASK_FROZEN          = (byte)0x08;
	private static final byte MASK_RUNNING         = (byte)0x04;
	private static final byte MASK_LOOPING         = (byte)0x02;
	private static final byte MASK_ACTIVE          = (byte)0x01;
	

	/**
	 * Id matched by loadAnimationFile when it looks for a loaded animation to clone; a search id
	 * of -1 skips that lookup.
	 */
	public int aniId = -1;
	private String basePath;
	/**
	 * Index into partTable taken from the current (part, delay) pair; draw returns without drawing
	 * when it is out of range.
	 */
	private short currentPart;

	/**
	 * Each entry holds two header bytes, the first being the id matched by setDataById, followed
	 * by pairs of (part index, delay) starting at offset 2.
	 */
	private byte[][] frameSpec;
	/**
	 * Each entry is a run of 5-byte records: slot index, byte offset of the part group in
	 * partRects, x offset, y offset, transform.
	 */
	public byte[][] partTable;
	/**
	 * Per slot, groups of 5 bytes (part id, x, y, width, height) that describe rectangles inside
	 * that slot's image; the four geometry bytes are read unsigned.
	 */
	public byte[][] partRects;
	
	/**
	 * -1 repeats forever, because only positive counts are decremented; 0 holds the current step;
	 * a positive value counts the remaining passes.
	 */
	public byte loopCount = -1;	
	public byte[] data;	
	/**
	 * Ticks to wait on the current pair; frameStep is always the even byte offset of that pair in
	 * data, starting at 2.
	 */
	private short frameDelay;
	public short frameStep;
	private short tickCounter;
	
	public short offsetX;
	public short offsetY;
	
	private byte flags;
	/**
	 * When false, readFrameImage reads the rectangles but stores no image for the slot.
	 */
	private boolean autoLoad;
	private Image[] images;
	/**
	 * spriteIds maps a slot to the sprite id read from the file and is used to resolve part
	 * tables. slotIds[i][0] keeps the id the slot was read with, and [1] holds the image id now
	 * shown, or -1 after clearing.
	 */
	private short[] spriteIds;
	private short[][] slotIds;
	
	/**
	 * Returns the lower bound of the id range that id falls in. The ranges are uneven, for example
	 * 3000–4999, 11000–12999 and 13000–22999, so 4500 maps to 3000 and 8044 maps to 8000. The
	 * factories compare this base to pick a slot formula.
	 */
	private static short getSlotBase(short id)
	{
		if (id < 1000)  return 0;
		if (id < 2000)  return 1000;
		if (id < 3000)  return 2000;
		if (id < 5000)  return 3000;
		if (id < 6000)  return 5000;
		if (id < 7000)  return 6000;
		if (id < 8000)  return 7000;
		if (id < 9000)  return 8000;
		if (id < 10000) return 9000;
		if (id < 11000) return 10000;
		if (id < 13000) return 11000;
		if (id < 23000) return 13000;
		if (id < 28000) return 23000;
		if (id < 29000) return 28000;
		if (id < 30000) return 29000;
		return 30000;
	}
	
	/**
	 * flashState holds [0] 1 for the three-star layout, [1] the slot index, then (frame, x, y)
	 * triples per star. vipState holds [0] a tick counter, [1] the pointer frame, [2] the bob
	 * offset, [3] the bob direction, [4] the level, then two star triples from index 5.
	 */
	private short[] flashState;
	private short[] vipState;
	
	/**
	 * A level of zero or below removes the VIP display. Otherwise the shared pointer sheet is
	 * loaded once and the level is stored; existing bob and tick values in the array are kept.
	 */
	public final void setVipLevel(byte lv)
	{
		if (lv <= 0) {
			this.vipState = null;
			return;
		}
		
		if (this.vipState == null) {
			this.vipState = new short[11];
		}
		if (HudRenderer.pointerSheet == null) {
			HudRenderer.pointerSheet = HudRenderer.loadImage("/common/vip.png");
		}
		
		this.vipState[4] = (short)lv;
		int idx = 5;
		for (int i = 0; i < 2; i++)
		{
			// The stars start on frames -1 and 1, so neither is drawn before its position is set.
			this.vipState[idx] = (short)(i * 2 - 1); // frame
			idx += 3;
		}
	}
		
	public SpriteAnimation attachment;
	private SpriteAnimation subAnim;
	
	/**
	 * Restarts at the first (part, delay) pair. When data is shorter than 4 bytes, only the step
	 * and counter are reset and the previous part and delay stay.
	 */
	private void resetPlayback()
	{
		this.frameStep = 2;
		this.tickCounter = 0;
		
		if (this.data == null) return;
		if (this.data.length >= 4)
		{
			this.currentPart = Strings.toUnsigned(this.data[2]);
			this.frameDelay = this.data[3];
		}
	}
	
	/**
	 * The byte cast truncates, so for example 300 becomes 44. Playback restarts from the first
	 * pair.
	 */
	public final void setLoopCount(int n)
	{
		this.loopCount = (byte)n;
		this.resetPlayback();
	}
	
	/**
	 * Passing the array already in use returns true without restarting playback. New data restarts
	 * it and sets the loop count to -1, that is, endless.
	 */
	public final boolean setData(byte[] data)
	{
		if (data == null) return false;
		if (this.data == data) return true;
		
		this.data = data;
		this.loopCount = -1;
		resetPlayback();
		return true;
	}
	
	/**
	 * Takes the first frame spec whose first byte equals id. Because that byte is signed, only ids
	 * from -128 to 127 can match. When nothing matches, setData(null) returns false and the
	 * current data stays.
	 */
	public final boolean setDataById(int id)
	{
		byte[] data = null;
		for (int i = 0; this.frameSpec != null && i < this.frameSpec.length; i++)
		{
			if (this.frameSpec[i] != null && this.frameSpec[i][0] == id) 
			{
				data = this.frameSpec[i];
				break;
			}
		}
		return setData(data);
	}
	
	/**
	 * The loop count is applied whenever some data is present, including the earlier data when id
	 * was not found.
	 */
	public final void setDataAndLoop(int id, int count)
	{
		setDataById(id);
		if (this.data != null)
			setLoopCount(count);
	}
	
	/**
	 * Other methods compare basePath with == against string literals, so only that same literal
	 * instance selects a branch. Setting the frozen and running bits here is what lets draw
	 * render.
	 */
	private SpriteAnimation(int id, String tilePath)
	{
		this.autoLoad = true;
		this.basePath = "";
		this.aniId = id;
		this.basePath = tilePath;
		this.setPaused(true);
		this.setRunning(true);
	}
	
	/**
	 * Class ids outside 1–13 become 1. The outfit's low two bits give level and bits 2–3 give lv;
	 * for example outfit 6 gives level 2 and lv 1. Females use id 700+class, males 400+class.
	 */
	public static SpriteAnimation loadCharacter(byte classId, int outfit, boolean isFemale)
	{
		if (classId <= 0 || classId > 13) classId = 1;
		
		int lv = (outfit >> 2) & 3;
		int level = outfit & 3;
		if (level < 0 || level > 3) level = 0;
		
		int aniId;
		if (isFemale) aniId = classId + 700;
		else 		  aniId = classId + 400;
		
		// linkedOnly is true, so only the actors' next-node handles are considered for cloning;
		// the last argument enables the player search while loading slots.
		SpriteAnimation sa = loadAnimationFile(aniId, "/ani/", null, null, null, false, true, isFemale);
		if (sa == null) return sa;
		
		if (sa.slotIds != null)
		{
			for (int i = 0; i < sa.slotIds.length; i++) 
			{
				short a = sa.slotIds[i][0];
				short oldImg = sa.slotIds[i][1];
				short newImg = oldImg;
				
				short base = getSlotBase(a);
				// 7000-range slots add level. 8000-range slots are cleared when lv is 0, except
				// 8044, and ids from 8400 take a+lv-1. Classes 6 and 7 with lv>0 move 3000-range
				// slots to 8400+class*4+lv-1, for example class 6 with lv 2 gives 8425.
				if (base == 7000)
				{
					newImg = (short)(a + level);
				}
				else if (base == 8000)
				{
					boolean isNormalOrBoss = a >= 8000 + 4 * 100;
					if (lv == 0) 
					{
						if (a != 8044)
							newImg = -1;
					}
					else if (isNormalOrBoss) 
					{
						newImg = (short)(a + (lv -1));
					}
				}
				else if (base == 3000 && 
						(classId == 6 || classId == 7) && (lv > 0))
				{
					newImg = (short)(8400 + (classId << 2) + (lv - 1));
				}
				
				// && binds tighter than ||, so a slot reloads when its id changed, or when it has
				// no image and the id is not -1.
				if (newImg != oldImg || sa.images[i] == null && newImg != -1)
				{
					if (newImg == -1)
						sa.clearSlot( i );
					else
						sa.loadSlotImage(i, newImg, null, sa.basePath, isFemale);
				}
			}
		}
		
		// Only female characters get the centered bit set here; males keep the bit of the clone or
		// the fresh instance.
		if (isFemale)
		{
			if (classId == 5 || classId == 4 || classId == 11)
				sa.setCentered( false );
			else
				sa.setCentered( true );
		}
		
		return sa;
	}
	
	/**
	 * Ids 0 and below, or 72, give 0, and ids 297–312 give 36. Any other id gives 12 plus a group
	 * of 16 counted from 73: 100 gives 13. Ids from 1 to 71 give values below 12 because the shift
	 * rounds down, for example 1 gives 7.
	 */
	public static int mapItemType(int itemId)
	{
		if (itemId <= 0)  return 0;
		if (itemId == 72) return 0;
		if ((itemId >= 297) && (itemId <= 312)) return 36;
		return 12 + ((itemId - 73) >> 4);
	}
	
	public final boolean hasAttachment()
	{
		return attachment != null;
	}
	
	
	/**
	 * Pet animations use id 800+petId. Only 28000-range slots change, to a+lv, and game mode 1
	 * forces lv to 0.
	 */
	public static SpriteAnimation loadPet(int petId, int lv) 
	{
		int aniId = petId + 800;
		SpriteAnimation sa = loadAnimationFile(aniId, "/ani/", null, null, null, false, false, false);
		if (sa == null) return sa;
		
		if (GameState.mode == 1) lv = 0;
		
		if (sa.slotIds != null)
		{
			for (int i = 0; i < sa.slotIds.length; i++) 
			{
				short a = sa.slotIds[i][0];
				short oldImg = sa.slotIds[i][1];
				short newImg = oldImg;
				
				short base = getSlotBase(a);
				if (base == 28000)
					newImg = (short)(a + lv);
				
				if (newImg != oldImg || sa.images[i] == null && newImg != -1)
				{
					if (newImg == -1)
						sa.clearSlot( i );
					else
						sa.loadSlotImage(i, newImg, null, sa.basePath, false);
				}
			}
		}
		
		return sa;
	}
	
	/**
	 * Passes 0 for mount and round shield, no male flag, and the pet values.
	 */
	public static SpriteAnimation createItemAnimation(int equipClass, 
														 int gender, 
														 int element, 
														 int head, 
														 int type, 
														 int rideId, 
														 int weapon, 
														 int shield, 
														 int overlay, 
														 int jacket, 
														 int bottom, 
														 int shoes, 
														 int wings, 
														 int titleId, 
														 int petId, 
														 int petLevel) 
	{
		return buildItemAnimation(equipClass, gender, element, head, type, 0, rideId, weapon, shield, overlay, jacket, 0, bottom, shoes, wings, titleId, petId, petLevel, false);
	}
	
	/**
	 * Passes the mount and round shield through, with no pet.
	 */
	public static SpriteAnimation createItemAnimationFlagged(int equipClass, 
			 int gender, 
			 int element, 
			 int head, 
			 int type, 
			 int mount, 
			 int rideId, 
			 int weapon, 
			 int shield, 
			 int overlay, 
			 int jacket, 
			 int roundShield, 
			 int bottom, 
			 int shoes, 
			 int wings, 
			 int titleId,
			 boolean male) 
	{
		return buildItemAnimation(equipClass, gender, element, head, type, mount, rideId, weapon, shield, overlay, jacket, roundShield, bottom, shoes, wings, titleId, 0, 0, male);
	}
	
	/**
	 * Picks the body animation from equipment class, gender, pet size and ride type, then rewrites
	 * each slot's image id from its id range and the equipment values. It then adds flash stars, a
	 * pet attachment and a wing sub-animation as needed.
	 */
	private static SpriteAnimation buildItemAnimation(int equipClass, 
			 int gender, 
			 int element, 
			 int head, 
			 int type, 
			 int mount, 
			 int rideId, 
			 int weapon, 
			 int shield, 
			 int overlay, 
			 int jacket, 
			 int roundShield, 
			 int bottom, 
			 int shoes, 
			 int wings, 
			 int titleId, 
			 int petId, 
			 int petLevel,
			 boolean male) 
	{
		
		// Type 32 is replaced by a type chosen from gender: 2→34, 3→54, 4→38, anything else 33.
		boolean byGender = type == 32;
		
		if (byGender) 
		{
			switch (gender)
			{
				case 2:  type = (50 - 16); break;
				case 3:  type = (54); break;
				case 4:  type = (38); break;
				default: type = (50 - 17); break;
			}
		}
		
		// A mount of 64 and a weapon of 328 or less count as none, since the slot formulas below
		// subtract 64 and 328 from them.
		if (mount == 64) mount = 0;
		if (weapon <= 328) weapon = 0;
		
		// A shield above 344 selects wing animation 3000+(shield-344); for example 346 loads 3002.
		int wingAniId = shield - 344;
		if (wingAniId < 0) wingAniId = 0;
		
		// Makes gender zero-based for the 5000/6000 slot formulas; 0 stays 0.
		if (gender > 0) gender--;
		
		int ridingType;
		// Ride types 13, 16 and 19 move rideId back by one group of 16. For example 89 maps to
		// type 13 and becomes 73, so the 3000-range formula gives (73-72)*4+bottom.
		ridingType = mapItemType(rideId);
		if (ridingType == 13 || ridingType == 16 || ridingType == 19) 
			rideId -= 16;
	
		int bodyTypeBase;
		// Without a pet the base is 200/300, or 500/600 when male, for equipment class 0 or any
		// other class. With a pet it is 1000/2000 plus 100 per size class. Pet 12, class 0 and
		// ride type 13 give 1213.
		if (petId <= 0) 
		{
			if (male) 
			     bodyTypeBase = (equipClass == 0) ? 500 : 600;
			else bodyTypeBase = (equipClass == 0) ? 200 : 300;
		} 
        else 
        {
            int typeOffset = (equipClass == 0) ? 1000 : 2000;
            bodyTypeBase = typeOffset + getSizeClass(petId) * 100;
        }
		
		bodyTypeBase += ridingType;
		
		SpriteAnimation sa = loadAnimationFile(bodyTypeBase, "/ani/", null, null, null, false, false, male);
		if (sa == null) return sa;
		
		if (sa.slotIds != null)
		{
			for (int i = 0; i < sa.slotIds.length; i++) 
			{
				short a = sa.slotIds[i][0];
				short oldImg = sa.slotIds[i][1];
				short newImg = oldImg;
				
				short base = getSlotBase(a);
				
				// Each formula packs a group number times 4 plus a 0–3 variant. A head of 5 with
				// overlay 2 gives 22; class 1 with type 33 and jacket 0 gives 1000+(1+2)*4 = 1012;
				// a head of 0 clears the slot.
				if (base == 0)
				{
					newImg = (head == 0) ? -1 : (short)((head << 2) + overlay);
				}
				else if (base == 1000)
				{
					newImg = (short)(1000 + ((equipClass + ((type - 32) << 1)) << 2) + jacket);
				}
				else if (base == 2000)
				{
					newImg = (mount == 0) ? -1 : (short)(2000 + ((mount - 64) << 2) + roundShield);
				}
				else if (base == 29000)
				{
					newImg = (weapon == 0) ? -1 : (short)(29000 + ((weapon - 328) << 2) + shoes);
				}
				else if (base == 5000)
				{
					newImg = (short)(5000 + (equipClass << 2) + gender);
				}
				else if (base == 6000)
				{
					newImg = (short)(6000 + ((equipClass + (element << 1)) << 2) + gender);
				}
				else if (base == 3000)
				{
					newImg = (short)(3000 + ((rideId - 72) << 2) + bottom);
				}
	
				
				if (newImg != oldImg || sa.images[i] == null && newImg != -1)
				{
					if (newImg == -1)
						sa.clearSlot( i );
					else
						sa.loadSlotImage(i, newImg, null, sa.basePath, male );
				}
			}
		}
		
		// Only the male path sets the centered bit, and it turns it off for ride types 22, 23 and
		// 25.
		if (male)
		{
			if (ridingType == 22 || ridingType == 23|| ridingType == 25)
				sa.setCentered( false );
			else
				sa.setCentered( true );
		}

		// No flash state is built when titleId is 0 or less.
		sa.initFlashOverlay( ridingType, titleId );
		
		// Pets with id 11 or more set the active bit, so draw renders the pet before the body.
		// Pets 5 and 8 set the visible bit, which moves the body 8 pixels down when the pet is not
		// active.
		if (petId > 0) 
		{
			sa.attachment = loadPet(petId, petLevel);
			
			if (petId >= 11) 	 sa.setActive(true);
			else if (petId == 5 || petId == 8) sa.setVisible(true);
		}
		
		// In game mode 1 the wing variant becomes 0. subAnim is assigned even when the wing file
		// failed to load, leaving it null.
		if (wingAniId > 0)
		{
			int actualWingId = wings;
			SpriteAnimation wingAnim = loadAnimationFile(wingAniId + 3000, "/ani/", null, null, null, false, false, false);
			
			if (wingAnim != null)
			{
				if (GameState.mode == 1) actualWingId = 0;
				
				if (wingAnim.slotIds != null) 
				{
					for (int i = 0; i < wingAnim.slotIds.length; i++) 
					{
						short a = wingAnim.slotIds[i][0];
						short oldImg = wingAnim.slotIds[i][1];
						short newImg = oldImg;
						
						short base = getSlotBase(a);
						if (base == 30000)
							newImg = (short)(a + actualWingId);
						
						if (newImg != oldImg || wingAnim.images[i] == null && newImg != -1)
						{
							if (newImg == -1)
								wingAnim.clearSlot( i );
							else
								wingAnim.loadSlotImage(i, newImg, null, wingAnim.basePath, false);
						}
					}
				}
			}
			sa.subAnim = wingAnim;
		}
		
		return sa;
	}
	
	/**
	 * Builds the star layout for the first 3000-range slot that has both an image and part
	 * rectangles; once flashState exists, later slots are skipped. At most two part groups get
	 * stars: 5 stars (15 shorts) each, or 3 stars (9 shorts) each for the listed ride types. Two
	 * starry groups give 2+18 = 20 shorts. Initial frames 0, -2, -4… stagger the stars.
	 */
	public final void initFlashOverlay(int ridingType, int titleId)
	{
		if (slotIds == null) return;
		if (titleId <= 0) return;
		
		for (int i = 0; i < slotIds.length; i++) 
		{
			if (slotIds[i] == null || slotIds[i].length <= 0) continue;
			short a = slotIds[i][0];

			short base = getSlotBase(a);
			if (base == 3000) 
			{
				boolean starywings = 
						ridingType == 13 ||
						ridingType == 16 || 
					    ridingType == 21 ||
					    ridingType == 36 ||
					    ridingType == 19;
			
				if (flashState == null)
				{
					int partIdx = i;
					if (this.images != null && this.partRects != null)
					{
						if (partIdx >= 0 && partIdx < this.images.length) 
						{
							if (partIdx < this.partRects.length) 
							{
								Image image = this.images[partIdx];
								if (image != null)
								{
									byte[] pts = this.partRects[partIdx];
					
									if (pts != null)
									{
										int parts = pts.length / 5;
										if (parts > 0) 
										{
											if (parts > 2) parts = 2;
						
											int sizePer = starywings ? 9 : 15;
											int len = 2 + sizePer * parts;
											
											int starsPerPart = 5;
											if (starywings) starsPerPart = 3;
											
											this.flashState = new short[len];
											this.flashState[0] = starywings ? (short)1 : 0;
											this.flashState[1] = (short)partIdx;
											
											int idx = 2;
											for (int part = 0; part < parts; part++) 
											{
												for (int star = 0; star < starsPerPart; star++) 
												{
													this.flashState[idx] = (short)(star * -2);
													idx += 3;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the image of the first slot whose original id lies in the 6000 range, or null when
	 * there is none.
	 */
	public static Image getIconImage(SpriteAnimation sa) 
	{
		if (sa == null) return null;
		if (sa.slotIds == null || sa.images == null) return null;
		
		for (int i = 0; i < sa.slotIds.length; i++) 
		{
			if (sa.slotIds[i] == null || sa.slotIds[i].length <= 0 || i >= sa.images.length) 
				continue;
			
			short a = sa.slotIds[i][0];
			short base = getSlotBase(a);
			if (base == 6000) return sa.images[i];
		}
		return null;
	}

	/**
	 * 0 for no pet, 1 for ids 1–10, 2 for 11 and above; buildItemAnimation multiplies it by 100.
	 */
	public static final int getSizeClass(int petId) 
	{
		if (petId <= 0) return 0;
		    
		if (petId < 11) return 1;
		
		return 2;
	}

	/**
	 * Tries raw bytes first. For variants 1–3 of ids below 8000 or from 28000 up, it combines a
	 * type-2 mask block with the type-0 block of the base id: 1013 uses the mask of 1013 and the
	 * pixels of 1012. /ani/ otherwise uses block type 0, and other paths use basePath+id+".png".
	 * Any exception returns null.
	 */
	private static Image loadImage(short oldImgId, byte[] data, String basePath) 
	{
	    try 
	    {
	    	Image image;
	        if (data != null && data.length > 0) {
	            image = Image.createImage(data, 0, data.length);
	            
	        } else {
	        	byte[] maskData = null;
	        	int variant = oldImgId & 3;
	        	boolean mayHaveMask = oldImgId < 8000 || oldImgId >= 28000;
	        	
	        	if (variant > 0 & mayHaveMask)
	        		maskData = GameState.loadBlock(oldImgId, (byte)2);
	        	
	            if (maskData != null) 
	            {
	            	byte[] mainData = GameState.loadBlock(oldImgId - variant, (byte)0);
	                image = HudRenderer.decodeImage(mainData, maskData);
	            } 
	            else if (basePath == "/ani/")
	            {
	            	byte[] mainData = GameState.loadBlock(oldImgId, (byte)0);
	            	image = HudRenderer.createImageFromBytes(mainData);
	            }
	            else image = Image.createImage(basePath + oldImgId + ".png");
	        }
	        
	        // Gives other threads a turn between image decodes.
	        Thread.yield();
	        return image;
	    } 
	    catch (Exception e) 
	    {
	    	return null;
	    }
	}

	/**
	 * Reads a group count, then count*5 rectangle bytes. A count of 0 returns before the slot is
	 * touched. Rectangles are clamped only when an image was loaded, since clampPart returns on
	 * zero size.
	 */
	private final void readFrameImage(DataInputStream in, int index, short oldImgId, String basePath, byte[] data, boolean autoLoad) 
	{
		try 
		{
			short parts = Strings.toUnsigned(in.readByte());
			if (parts <= 0) return;
			
			Image img = (autoLoad) ? loadImage(oldImgId, data, basePath) : null;
			
			short imgW = 0;
			short imgH = 0;
			if (img != null) 
			{
				imgW = (short)img.getWidth();
				imgH = (short)img.getHeight();
			}
			
			byte[] partData = new byte[parts * 5];
			in.read(partData);
			
			partRects[index] = partData;
			images[index] = img;
			
			for (int i = 0; i < parts; i++) 
				clampPart(index, imgW, imgH, i);
			
		} catch (Exception e) 
		{
			// a broken frame leaves the slot as it was
		}
	}

	/**
	 * Keeps one rectangle inside the image. x and y are capped at the image size, and width and
	 * height are cut so the edges fit, both using the unclamped x and y. With width 40, x 30 and w
	 * 20, w becomes 10.
	 */
	private final void clampPart(int index, short imgW, short imgH, int part) 
	{
		if (imgW <= 0 || imgH <= 0) return;

		int base = part * 5;
		int xi = base + 1;
		int yi = base + 2;
		int wi = base + 3;
		int hi = base + 4;

		short x = Strings.toUnsigned(partRects[index][xi]);
		short y = Strings.toUnsigned(partRects[index][yi]);
		short w = Strings.toUnsigned(partRects[index][wi]);
		short h = Strings.toUnsigned(partRects[index][hi]);

		if (x < 0)			 partRects[index][xi] = 0;
		if (x > imgW)		 partRects[index][xi] = (byte)imgW;
		if (y < 0)			 partRects[index][yi] = 0;
		if (y > imgH)		 partRects[index][yi] = (byte)imgH;
		if (x + w > imgW) 	 partRects[index][wi]  = (byte)(imgW - x);
		if (y + h > imgH) 	 partRects[index][hi]  = (byte)(imgH - y);
	}
	
	/**
	 * The source is the optional bytes first, then, for /ani/ only, the block cache entry at
	 * slotId's position in GameState.blockIds, then the resource basePath+id+".fr". A missing
	 * resource returns before the slot ids are set, leaving them 0.
	 */
	private void loadSlot(int index, short slotId, String basePath, byte[] data, byte[] optional, boolean autoLoad) 
	{
		DataInputStream input = null;
		try 
		{
			if (optional != null && optional.length > 0) {
				ByteArrayInputStream stream = new ByteArrayInputStream(optional);
				input = new DataInputStream(stream);
			} 
			else 
			{
				byte[] animationData = null;
				if (basePath == "/ani/") 
				{
					int dataIndex = Strings.indexOf(GameState.blockIds, slotId);
					if (dataIndex >= 0)
						animationData = GameState.blockData[dataIndex];
				}
				if (animationData != null) 
				{
					ByteArrayInputStream stream = new ByteArrayInputStream(animationData);
					input = new DataInputStream(stream);
				} 
		        else 
		        {
		        	String filePath = basePath + slotId + ".fr";
					InputStream stream = "".getClass().getResourceAsStream(filePath);
	
					if (stream == null) return;
		
					input = new DataInputStream(stream);
		        }
			}
			// Both ids are set before parsing, so findSlot can match this slot even when reading
			// its frame data fails.
			slotIds[index][0] = slotId;
			slotIds[index][1] = slotId;
			readFrameImage(input, index, slotId, basePath, data, autoLoad);
			input.close();
			
		} catch (Exception e) 
		{
			// a missing or broken slot file leaves the slot empty
		}
	}

	/**
	 * For each entry, reads the sprite id, part id, x and y. The sprite id becomes a slot index
	 * through spriteIds, or -1 when it is absent. The part id becomes the byte offset of its
	 * group: 0 for a single group, -1 when not found, -2 with no rectangles, -3 when the slot has
	 * none. This relies on readAnimation reading slots before tables. The fifth byte stays 0 for
	 * later patches.
	 */
	private void readPartTable(DataInputStream in, int tableIndex) 
	{
		try 
		{
			short entries = Strings.toUnsigned(in.readByte());
			byte[] tableData = new byte[entries * 5];
			int offset = 0;
			
			for (int i = 0; i < entries; i++) 
			{
				short spriteId = Strings.toUnsigned(in.readByte());
				int foundSlot = -1;
				if (spriteIds != null) 
				{
					for (int k = 0; k < spriteIds.length; k++) 
					{
						if (spriteIds[k] == spriteId) 
						{
							foundSlot = k;
							break;
						}
					}
				}
				byte slotIndex = (byte)foundSlot;
				tableData[offset++] = slotIndex;
				
				byte partIndex = in.readByte();
				if (slotIndex >= 0) 
				{
					int foundPart;
					if (partRects == null) 
					{
						foundPart = -2;
					} 
					else if (partRects[slotIndex] == null) 
					{
						foundPart = -3;
					} 
					else 
					{
						byte[] pts = partRects[slotIndex];
						int count = pts.length;
						if (count != 5) 
						{
							foundPart = -1;
							// Compares only the first byte of each group; for three groups with a
							// match in the third, the stored offset is 10.
							for (int k = 0; k < count; k += 5) 
							{
								if (pts[k] == partIndex) 
								{
									foundPart = k;
									break;
								}
							}
						} 
						else 
						{
							foundPart = 0;
						}
					}
					tableData[offset++] = (byte)foundPart;
				}
				else offset++;
				tableData[offset++] = in.readByte();
				tableData[offset++] = in.readByte();
				offset++;
			}
			partTable[tableIndex] = tableData;
		} catch (Exception e) {
			// a broken table leaves the entry unset
		}
	}

	/**
	 * A count byte n is followed by 2 header bytes and n (part, delay) pairs; n = 3 gives an
	 * 8-byte entry.
	 */
	private void readFrameSpec(DataInputStream in, int tableIndex) 
	{
		try {
			short len = Strings.toUnsigned(in.readByte());
			byte[] data = new byte[2 + (len << 1)];
			data[0] = in.readByte();
			data[1] = in.readByte();
			for (int i = 2; i < data.length; i++) 
				data[i] = in.readByte();
			frameSpec[tableIndex] = data;
			
		} catch (Exception e) 
		{
			// a broken index leaves the entry unset
		}
	}

	/**
	 * The stream holds the slot count, then per slot a sprite-id byte and an image-id short. Part
	 * tables, frame specs and patches follow, each preceded by its count byte. A slot whose image
	 * id is already shown by a loaded animation reuses that animation's image and rectangle arrays
	 * instead of reading its own file.
	 */
	private final void readAnimation(DataInputStream in, byte[][] imageData, byte[][] optionalData, boolean searchPlayers) 
	{
		try 
		{
			short slotCount = Strings.toUnsigned(in.readByte());
			
			// Arrays of nulls make loadSlot fall back to the block cache or the resource.
			if (imageData == null) imageData = new byte[slotCount][];
			if (optionalData == null) optionalData = new byte[slotCount][];
			
			partRects = new byte[slotCount][];
			images = new Image[slotCount];
			spriteIds = new short[slotCount];
			slotIds = new short[slotCount][2];
			
			for (int i = 0; i < slotCount; i++) 
			{
				short spriteId = Strings.toUnsigned(in.readByte());
				short oldImgId = in.readShort();
				spriteIds[i] = spriteId;
				
				SpriteAnimation sourceAni = findLoadedAnimation(oldImgId, basePath, searchPlayers);
				
				if (sourceAni != null) 
				{
					int sourceIndex = sourceAni.findSlot(oldImgId);
					if (sourceIndex >= 0) 
					{
						images[i] = sourceAni.images[sourceIndex];
						slotIds[i][1] = sourceAni.slotIds[sourceIndex][1];
						partRects[i] = sourceAni.partRects[sourceIndex];
						slotIds[i][0] = sourceAni.slotIds[sourceIndex][0];
					} else 
					{
						sourceAni = null;
					}
				}
				
				if (sourceAni == null) 
				{
					// Building slots take their bytes from the map caches keyed by the boxed image
					// id.
					if (basePath == "/building/") 
					{
						Short key = new Short(oldImgId);
						byte[] dataVal = (byte[])TileMap.tileKeys.get(key);
						byte[] optionalVal = (byte[])TileMap.animCache.get(key);
						loadSlot(i, oldImgId, basePath, dataVal, optionalVal, autoLoad);
					} 
					else 
					{
						loadSlot(i, oldImgId, basePath, imageData[i], optionalData[i], autoLoad);
					}
				}
			}
			
			short partCount = Strings.toUnsigned(in.readByte());
			partTable = new byte[partCount][];
			for (int i = 0; i < partCount; i++) readPartTable(in, i);
			
			short indexCount = Strings.toUnsigned(in.readByte());
			frameSpec = new byte[indexCount][];
			for (int i = 0; i < indexCount; i++) readFrameSpec(in, i);
			
			// Selects the first frame spec so a fresh animation can play at once.
			if (frameSpec.length > 0) setData(frameSpec[0]);
			
			// Each patch sets the transform byte of a record counted from the end of a table: with
			// 4 records and offset 0, byte 3*5+4 = 19 is written.
			short patchCount = Strings.toUnsigned(in.readByte());
			for (int i = 0; i < patchCount; i++) 
			{
				byte tableIdx = in.readByte();
				byte partOffsetFromEnd = in.readByte();
				byte newSlotId = in.readByte();
				
				if (partTable == null || tableIdx < 0 || tableIdx >= partTable.length) 
					continue;
				
				int entryCount = partTable[tableIdx].length / 5;
				int dataOffset;
				
				dataOffset = entryCount - 1 - partOffsetFromEnd;
				dataOffset *= 5;
				dataOffset += 4;
				
				if (dataOffset >= 0 && dataOffset < partTable[tableIdx].length) 
					partTable[tableIdx][dataOffset] = newSlotId;
			}
		} catch (Exception e) 
		{
			// a broken file keeps whatever was read so far
		}
	}
	
	/**
	 * Matches the image id currently shown, [1], not the id the slot was read with.
	 */
	private int findSlot(short oldImgId) 
	{
		if (slotIds == null) return -1;
		for (int i = 0; i < slotIds.length; i++) 
		{
			if (slotIds[i][1] == oldImgId) return i;
		}
		return -1;
	}

	/**
	 * Reuses the image from any loaded animation showing oldImgId, and otherwise loads it. On
	 * success it records the new id and clamps the existing rectangles to the new image's size; on
	 * failure it marks the slot -1.
	 */
	private void loadSlotImage(int index, short oldImgId, byte[] data, String basePath, boolean searchPlayers) 
	{
		SpriteAnimation sourceAni = findLoadedAnimation(oldImgId, basePath, searchPlayers);
		
		if (sourceAni != null) 
		{
			int sourceIndex = sourceAni.findSlot(oldImgId);
			if (sourceIndex >= 0)
				images[index] = sourceAni.images[sourceIndex];
			else 
				sourceAni = null;
		}
		
		// reused image not found, load from resource
		if (sourceAni == null) 
		{
			images[index] = null; 
			images[index] = loadImage(oldImgId, null, basePath);
		}
		
		if (images[index] != null) 
		{
			slotIds[index][1] = oldImgId;
			Image image = images[index];
			if (image != null) 
			{
				byte[] pts = partRects[index];
				if (pts != null) 
				{	
					int count = pts.length / 5;
					short width = (short)image.getWidth();
					short height = (short)image.getHeight();
					for (int i = 0; i < count; i++) 
						clampPart(index, width, height, i);
				}
			}
		}
		else
		{
			slotIds[index][1] = -1;
		}
	}
	
	/**
	 * Drops the slot image and marks it -1. flashState is kept only when it has more than one
	 * entry and points at a different slot.
	 */
	private void clearSlot(int index) 
	{
		images[index] = null;
		if (flashState != null)
		{
			boolean found = false;
			for (int i = 0; i < flashState.length; i++) 
			{
				if (flashState.length > 1 && flashState[1] != index)
				{
					found = true;
					break;
				}
			}
			
			if (!found)
				flashState = null;
		}
		slotIds[index][1] = -1;
	}
	
	/**
	 * Copies the slot id pairs into new arrays and the images into a new array holding the same
	 * Image objects. partRects, spriteIds, frameSpec and partTable are shared by reference, so
	 * changes to them reach both animations. Only the centered bit is copied; the other flags come
	 * from the constructor.
	 */
	public static SpriteAnimation cloneWithBase(SpriteAnimation source, String basePath) 
	{
		if (source == null) return null;
		
		SpriteAnimation sa = new SpriteAnimation(source.aniId, basePath);
		
		if (source != null) 
		{
			if (source.slotIds != null) 
			{
				sa.slotIds = new short[source.slotIds.length][2];
				for (int i = 0; i < sa.slotIds.length; i++) 
				{
					sa.slotIds[i][0] = source.slotIds[i][0];
					sa.slotIds[i][1] = source.slotIds[i][1];
				}
			}
			
			if (source.images != null) 
			{
				sa.images = new Image[source.images.length];
				for (int i = 0; i < sa.images.length; i++) 
					sa.images[i] = source.images[i];
			}
			
			sa.partRects = source.partRects;
			sa.spriteIds = source.spriteIds;
		}
		
		sa.setCentered( source.isCentered() );
		sa.frameSpec = source.frameSpec;
		sa.partTable = source.partTable;
		
		if (sa.frameSpec != null && sa.frameSpec.length > 0) 
			sa.setData(sa.frameSpec[0]);
		
		return sa;
	}
	
	public static SpriteAnimation cloneAnimation(SpriteAnimation source) 
	{
		if (source == null) return null;
		return cloneWithBase(source, "/ani/");
	}
	
	/**
	 * Returns the first loaded animation whose slots show oldImgId. Building paths scan the
	 * current map's tile sprites. Other paths scan each actor's handle, its attachment or
	 * sub-animation, and its next node, and then non-busy players when searchPlayers is set.
	 * Hashtable enumeration order decides which match comes first.
	 */
	private static SpriteAnimation findLoadedAnimation(short oldImgId, String basePath, boolean searchPlayers) 
	{
		if (basePath == null) return null;
		
		if (basePath == "/building/") 
		{
			TileMap tileMap = GameState.currentMap;
			if (tileMap == null) return null;
			
			if (tileMap.cellGrid == null) return null;
			
			for (int r = 0, rLen = tileMap.cellGrid.length; r < rLen; r++) 
			{
				for (int c = 0, cLen = tileMap.cellGrid[r].length; c < cLen; c++) 
				{
					Cell cell = tileMap.cellGrid[r][c];
					if (cell == null || cell.tile == null) continue;
					
					SpriteAnimation spriteAni = cell.tile.sprite;
					if (spriteAni == null) continue;
					
					if (spriteAni.findSlot(oldImgId) >= 0) 
						return spriteAni;
				}
			}
		} 
		else 
		{
			Hashtable animationTable = GameState.actors;
			if (animationTable == null) return null;
			
			Enumeration values = animationTable.elements();
			while (values.hasMoreElements()) 
			{
				Node s = (Node)values.nextElement();
				if (s == null) continue;
				
				SpriteAnimation spriteAni = s.handle;
				
				if (spriteAni != null) 
				{
					if (spriteAni.findSlot(oldImgId) >= 0) 
						return spriteAni;
					
					if (spriteAni.attachment != null)
					{
						// from here on the attachment is searched in place of the main animation
						spriteAni = spriteAni.attachment;
						if (spriteAni.findSlot(oldImgId) >= 0) 
							return spriteAni;
					}
					
					if (spriteAni.subAnim != null)
					{
						SpriteAnimation subAni = spriteAni.subAnim;
						if (subAni.findSlot(oldImgId) >= 0) 
							return subAni;
					}
					
				}
				if (s.next != null) 
				{
					SpriteAnimation a = s.next.handle;
					if (a != null && a.findSlot(oldImgId) >= 0) 
						return a;
				}
			}
			
			if (searchPlayers)
			{
				Account[] players = GameState.players;
				if (players == null) return null;
				for (int i = 0; i < players.length; i++) 
				{
					Account p = players[i];
					if (p == null || p.isBusy() || p.handle == null) continue;
					
					if (p.handle.findSlot(oldImgId) >= 0) 
						return p.handle;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * First clones a loaded animation with the same id, which shares its tables and images.
	 * Otherwise it parses the stream from data, block type 1 for /ani/, or basePath+id+".spr".
	 * linkedOnly makes the actor search look at s.next.handle instead of s.handle. Any exception
	 * returns null.
	 */
	private static final SpriteAnimation loadAnimationFile(int spriteId, String basePath, byte[] data, byte[][] imageData, byte[][] optionalData, boolean autoLoad, boolean linkedOnly, boolean male) {
      SpriteAnimation sa = null;

      try {
			// An id of -1 or a null path skips the clone search.
			if (spriteId != -1 && basePath != null)
			{
				if (basePath == "/building/") 
				{
					TileMap tileMap = GameState.currentMap;
					if (tileMap != null && tileMap.cellGrid != null) 
					{
						for (int r = 0, rLen = tileMap.cellGrid.length; r < rLen; r++) 
						{
							for (int c = 0, cLen = tileMap.cellGrid[r].length; c < cLen; c++) 
							{
								Cell cell = tileMap.cellGrid[r][c];
								if (cell == null || cell.tile == null) continue;
								
								SpriteAnimation currentSpriteAni = cell.tile.sprite;
								if (currentSpriteAni == null) continue;
								
								if (currentSpriteAni.aniId == spriteId) 
								{
									sa = cloneWithBase(currentSpriteAni, basePath);
									break;
								}
							}
							if (sa != null) break;
						}
					}
				} 
				else 
				{
					Hashtable animationTable = GameState.actors;
					if (animationTable != null) 
					{
						Enumeration values = animationTable.elements();
						while (values.hasMoreElements()) 
						{
							Node s = (Node)values.nextElement();
							if (s == null) continue;
							
							SpriteAnimation a = null;
							if (linkedOnly) 
							{
								if (s.next != null) a = s.next.handle;
							} 
							else 
							{
								a = s.handle;
							}
							
							if (a != null) 
							{
								if (a.aniId == spriteId) 
								{
									sa = cloneWithBase(a, basePath);
									break;
								}
								
								if (a.attachment != null && a.attachment.aniId == spriteId) 
								{
									sa = cloneWithBase(a.attachment, basePath);
									break;
								}
								
								if (a.subAnim != null && a.subAnim.aniId == spriteId) 
								{
									sa = cloneWithBase(a.subAnim, basePath);
									break;
								}
							}
						}
					}
				}
			}
			
			// A clone keeps its images and only takes the requested autoLoad value.
			if (sa != null) 
			{
				sa.autoLoad = autoLoad;
				return sa;
			}
			
			InputStream in = null;
			if (data != null && data.length > 0) {
				ByteArrayInputStream stream = new ByteArrayInputStream(data);
				in = new DataInputStream(stream);
			}
			else if (basePath == "/ani/") {
				data = GameState.loadBlock(spriteId, (byte)1);
				if (data != null) {
					ByteArrayInputStream stream = new ByteArrayInputStream(data);
					in = new DataInputStream(stream);
				}
			} 
			else 
			{
				String path = basePath + spriteId + ".spr";
				in = "".getClass().getResourceAsStream(path);
				if (in == null) return null;
			}
			
			if (in == null) return null;
			
			DataInputStream input = new DataInputStream(in);
			sa = new SpriteAnimation(spriteId, basePath);
			// autoLoad must be set before readAnimation, because readFrameImage reads it for each
			// slot.
			sa.autoLoad = autoLoad;
			sa.readAnimation(input, imageData, optionalData, male);
			input.close();
			return sa;
			
		} catch (Exception e) 
      {
		  return null;
      }
   }

	public static SpriteAnimation loadAnimation(int spriteId, boolean male) {
	  return loadAnimationFile(spriteId, "/ani/", null, null, null, true, false, male);
	}

	public static SpriteAnimation loadAnimationFromBytes(int spriteId, byte[] data, byte[][] imageData, byte[][] optionalData, boolean male) {
	  return loadAnimationFile(spriteId, "/ani/", data, imageData, optionalData, true, false, male);
	}
	
	public static SpriteAnimation loadBuilding(int spriteId, int tileId, byte[] data) {
	    // Packs the tile id into the upper 16 bits: sprite 5 on tile 3 gives 196613. Sprite ids
	    // above 0xFFFF would overlap the tile bits.
	    return loadAnimationFile(spriteId | (tileId << 16), "/building/", data, null, null, true, false, false);
	}
	
	public final void setVisible(boolean v) 
	{
		this.flags &= ~MASK_VISIBLE;
		if (v) this.flags |= MASK_VISIBLE;
	}
	
	public final boolean isVisible() 
	{
		return (this.flags & MASK_VISIBLE) != 0;
	}
	
	/**
	 * The active bit makes draw render the attachment before the body, with no split of the last
	 * three records.
	 */
	public final void setActive(boolean v) 
	{
		this.flags &= ~MASK_ACTIVE;
		if (v) this.flags |= MASK_ACTIVE;
	}
	
	private boolean isActive() 
	{
		return (this.flags & MASK_ACTIVE) != 0;
	}
	
	public final void setLooping(boolean v) 
	{
		this.flags &= ~MASK_LOOPING;
		if (v) this.flags |= MASK_LOOPING;
	}
	
	public final void setRunning(boolean v) 
	{
		this.flags &= ~MASK_RUNNING;
		if (v)
			this.flags |= MASK_RUNNING;
	}
	
	public final boolean isRunning() 
	{
		return (this.flags & MASK_RUNNING) != 0;
	}

	/**
	 * draw renders only when this bit and the running bit are both set.
	 */
	public final void setPaused(boolean v) 
	{
		this.flags &= ~MASK_FROZEN;
		if (v)
			this.flags |= MASK_FROZEN;
	}
	
	public final boolean isPaused() 
	{
		return (this.flags & MASK_FROZEN) != 0;
	}

	public final void setFlipped(boolean v) 
	{
		this.flags &= ~MASK_FLIPPED;
		if (v)
			this.flags |= MASK_FLIPPED;
	}
	
	public final boolean isFlipped() 
	{
		return (this.flags & MASK_FLIPPED) != 0;
	}
	
	public final void setHidden(boolean v) 
	{
		this.flags &= ~MASK_HIDDEN;
		if (v)
			this.flags |= MASK_HIDDEN;
	}
	
	public final boolean isHidden() 
	{
		return (this.flags & MASK_HIDDEN) != 0;
	}

	public final void setCentered(boolean v) 
	{
		this.flags &= ~MASK_CENTERED;
		if (v)
			this.flags |= MASK_CENTERED;
	}
	
	public final boolean isCentered() 
	{
		return (this.flags & MASK_CENTERED) != 0;
	}
	
	/**
	 * Both values are cast to short, so large inputs wrap.
	 */
	public final void setOffset(int x, int y)
	{
		this.offsetX = (short)x;
		this.offsetY = (short)y;
	}
	
	/**
	 * Advances the sub-animation first, then counts ticks on this one. When the count reaches
	 * frameDelay it moves two bytes on, wrapping to 2 past the end; a delay of 0 or less advances
	 * every tick. With 8 bytes the steps run 2, 4, 6, 2.
	 */
	public final void advanceFrame() 
	{
		if (!isRunning()) return;
		if (this.data == null) return;
		if (this.partTable.length <= 0) return;
		
		if (this.subAnim != null)
			this.subAnim.advanceFrame();
		
		this.tickCounter++;
		
		if (this.loopCount != 0 && (this.tickCounter >= this.frameDelay))
		{
			this.tickCounter = 0;
			this.frameStep += 2;
			if (this.frameStep >= this.data.length) this.frameStep = 2;
			
			int nextStep = this.frameStep + 1;
			if (nextStep < this.data.length)
			{
				this.currentPart = Strings.toUnsigned(this.data[this.frameStep]);
				this.frameDelay = this.data[nextStep];
			}
			
			// Wrapping to 2 ends a pass. When a positive count reaches 0, playback holds on the
			// last pair, and further steps stop because the count is now 0. Running is cleared
			// only when the looping bit is set. With a count of 1 and 8 bytes, playback ends on
			// step 6.
			if (this.frameStep == 2)
			{
				if (this.loopCount > 0)
				{
					this.loopCount--;
					if (this.loopCount <= 0)
					{
						if (this.data.length >= 4)
						{
							this.frameStep = (short)(this.data.length - 2);
							this.currentPart = Strings.toUnsigned(this.data[this.frameStep]);
							this.frameDelay = this.data[(this.frameStep + 1)];
						}
						
						boolean shouldStop = (this.flags & MASK_LOOPING) != 0;
						if (shouldStop) setRunning(false);
					}
				}
			}
			
			this.tickCounter = 0;
		}
	}

	/**
	 * Draws nothing unless the frozen and running bits are both set. The attachment is drawn with
	 * the same part and flip, either first (active) or after the body with the last three records
	 * redrawn on top. Wing parts, the VIP pointer and stars are drawn in between.
	 */
	public final void draw(Graphics g, int xa, int ya) 
	{
	  if (!isPaused() || !isRunning()) return;
	  if (this.partTable == null) return;
	  if (this.currentPart < 0 || this.currentPart >= this.partTable.length) return;
	  if (this.partRects == null) return;
	  if (this.images == null) return;
	  
	  byte[] partData = this.partTable[this.currentPart];
	  if (partData == null) return;
	  
	  int x = xa;
	  int y = ya;
	  
      x += this.offsetX;
      y += this.offsetY;
      
	  boolean isFlipped = isFlipped();
	  
	  if (attachment != null)
		{
			if (isActive())
			{
				attachment.currentPart = currentPart;
				attachment.setFlipped(isFlipped);
				attachment.draw( g, xa, ya );
			}
			else if (isVisible())
			{
				y += 8;
			}
		}
	  
      // The wing sub-animation is drawn once for each record whose slot was read with id 1008 or
      // 1012, at the record offset plus (9, 30). When flipped, modes 0 and 1 mirror x by the
      // rectangle width.
      if (subAnim != null && partData != null)
      {
    	  subAnim.setFlipped(isFlipped);
    	  
         for (int i = 0; i < partData.length; )
         {
         	byte slotIdx = partData[i++];
         	int idx = partData[i++] & 255;
         	byte px = partData[i++];
         	byte py = partData[i++];
         	byte mode = partData[i++];
         	
         	if (slotIds != null && slotIdx >= 0 &&
    			   (slotIds[slotIdx][0] == 1008 || slotIds[slotIdx][0] == 1012))
    		{
            	if (slotIdx < 0 || slotIdx >= partRects.length) continue;
            	
            	byte[] rectData = partRects[slotIdx];
           	 	if (rectData == null) continue;
           	 
           	 int finalX = x + px;
           	 int finalY = y + py;
           	 short w = Strings.toUnsigned(rectData[idx + 3]);
           	 
           	 if (isFlipped)
           	 {
               	switch (mode)
				{
					case 0: finalX = x - px - w; break;
					case 1: finalX = x - px - w; break;
				}
           	 }
           	 subAnim.draw(g, finalX + 9, finalY + 30);
    		}  
         }
      }
      drawParts(g, x, y, isFlipped, partData, false);
      
		// The pointer frame toggles every 4 draws. On every second toggle the bob moves 2 pixels,
		// bouncing between -2 and 2. Levels 6 and up use colour 3, level 5 colour 2, levels 3–4
		// colour 1, and others colour 0.
		if (vipState != null)
		{
			int vipY = y - 40;
			int vipX = x + (isFlipped ? -16 : 16);
			
			vipState[0]++;
			if (vipState[0] >= 4)
			{
				vipState[0] = 0;
				vipState[1] = (byte)(1 - vipState[1]);
				if (vipState[1] == 0)
				{
					if (vipState[3] == 0)
					{
						vipState[2] += 2;
						if (vipState[2] >= 2) vipState[3] = 1;
					}
					else
					{
						vipState[2] -= 2;
						if (vipState[2] <= -2) vipState[3] = 0;
					}
				}
			}
			
			vipY += vipState[2];
			int idx = 5;
			
			int color = 0;
			if (vipState[4] >= 6) color = 3;
			else if (vipState[4] == 5) color = 2;
			else if (vipState[4] >= 3) color = 1;
			
			HudRenderer.drawPointer(g, color, vipState[1], vipX, vipY);
			
			// Each star frame cycles 0–9. At frame 2 the star is placed next to the pointer, on a
			// side that depends on the bob direction. Other frames draw it, though drawMarker
			// shows nothing for frames 0 and 1. Colour 2 keeps the default gold colours.
			for (int i = 0; i < 2; i++)
			{
				short starX = vipState[idx + 1];
				short starY = vipState[idx + 2];
				
				vipState[idx]++;
				if (vipState[idx] >= 10) vipState[idx] = 0;
				
				if (vipState[idx] == 2)
				{
					if (vipState[3] == 0)
					{
						vipState[idx + 1] = (short)(vipX - 1);
						vipState[idx + 2] = (short)(vipY - 10);
					}
					else
					{
						vipState[idx + 1] = (short)(vipX + 1);
						vipState[idx + 2] = (short)(vipY);
					}
				}
				else
				{
					int starColor1 = 0xFFFD43;
					int starColor2 = 0xFFBF1B;
					int starColor3 = 0xEE9C0B;
					switch (color)
					{
						case 0: starColor1 = 0xFCFCFC; 
								starColor2 = 0x6AECFF;
								starColor3 = 0x6BADFF;
								break;
						case 1: starColor1 = 0xF6F78F; 
								starColor2 = 0xFF9BDB;
								starColor3 = 0xE555FF;
								break;
						case 3: starColor1 = 0xFFE167; 
								starColor2 = 0xFF994E;
								starColor3 = 0xFF5C5C;
								break;
					}
					drawMarker(g, vipState[idx], starX, starY, starColor1, starColor2, starColor3);
				}
				idx += 3;
			}
		}
	  
	  // Only an inactive attachment reaches this point; drawing the last three records again puts
	  // them over it.
	  if (attachment == null) return;
	  if (isActive()) return;
	  
	  attachment.currentPart = currentPart;
	  attachment.setFlipped(isFlipped);
	  attachment.draw( g, xa, ya );
      drawParts(g, x, y, isFlipped, partData, true);
   }
	
	
	/**
	 * Each 5-byte record picks a slot, a rectangle group offset, a position and a transform. An
	 * inactive attachment splits the records between the two passes. Rectangle bytes are read
	 * unsigned, so an image region starts at most at 255.
	 */
	private final void drawParts(Graphics g, int dx, int dy, boolean isFlipped, byte[] partData, boolean asAttachment) 
	{
		if (partData == null) return;
		for (int i = 0; i < partData.length; )
		{
			byte slotIdx    = partData[i++];
			int  partIdx    = partData[i++] & 255;
			byte srcOffsetX = partData[i++];
			byte srcOffsetY = partData[i++];
			byte transform  = partData[i++];
		
			int x = dx + srcOffsetX;
			int y = dy + srcOffsetY;
		
			if (slotIdx < 0 || slotIdx >= partRects.length) continue;
			
			byte[] rectData = partRects[slotIdx];
			if (rectData == null) continue;

			// the last three parts go over an attachment that is drawn after the body
			boolean shouldDraw = asAttachment ?
					(i > partData.length - 15) :
				(this.attachment == null || isActive() || i <= partData.length - 15);
			if (shouldDraw)
			{
				short partX = Strings.toUnsigned(rectData[partIdx + 1]);
				short partY = Strings.toUnsigned(rectData[partIdx + 2]);
				short partW = Strings.toUnsigned(rectData[partIdx + 3]);
				short partH = Strings.toUnsigned(rectData[partIdx + 4]);
			
				// Mirrors x about dx and swaps transforms 0↔1 and 2↔4, and 3→6 and 5→7. The last
				// two use the height as the on-screen width. An offset of 10 and width 20 at dx
				// 100 give x = 70; values outside 0–5 keep both the transform and x.
				if (isFlipped)
				{
					switch (transform)
					{
						case 0:
							transform = 1;
							x = dx - srcOffsetX - partW;
							break;
						case 1:
							transform = 0;
							x = dx - srcOffsetX - partW;
							break;
						case 2:
							transform = 4; 
							x = dx - srcOffsetX - partW;
							break;
						case 3:
							transform = 6; 
							x = dx - srcOffsetX - partH;
							break;
						case 4: 
							x = dx - srcOffsetX - partW;
							transform = 2;
							break;
						case 5: 
							transform = 7; 
							x = dx - srcOffsetX - partH;
							break;
					}
				}
				if (slotIdx < 0 || slotIdx >= images.length) continue;
				Image img = images[slotIdx];
				if (img == null) continue;
				
				HudRenderer.drawImageRegion(g, img, partX, partY, partW, partH, HudRenderer.toTransform(transform), x, y, Graphics.TOP | Graphics.LEFT);
				// Group number of this rectangle, used to find its star triples in flashState.
				int elementIdx = partIdx / 5;
								
				// Stars are drawn only for the flash slot and for groups that fit the array, at
				// most two. Each star's frame cycles 0–13, and at 2 it gets a random position
				// inside the rectangle. That position is relative to the part for the three-star
				// layout and absolute otherwise. For offset 5 in the three-star layout, triples
				// start at 11.
				if (flashState != null && slotIdx == flashState[1])
				{
					boolean starywings = flashState[0] == 1;
					int starsPerPart = 5;
					int sizePer = 15;
					if (starywings)
					{
						starsPerPart = 3;
						sizePer = 9;
					}
					int index = 2;
					int end = index + elementIdx * sizePer;
					if (!((end + sizePer) > flashState.length))
					{
						for (int star = 0; star < starsPerPart; star++)
						{
							int px = flashState[end + 1];
							int py = flashState[end + 2];
							
							flashState[end]++;
							if (flashState[end] >= 14) flashState[end] = 0;
							if (starywings)
							{
								px += x;
								py += y;
							}
							
							if (flashState[end] == 2)
							{
								if (starywings)
								{
									flashState[end + 1] = (short)Strings.randomBetween(0, partW);
									flashState[end + 2] = (short)Strings.randomBetween(0, partH);
								}
								else
								{
									flashState[end + 1] = (short)Strings.randomBetween(x, x + partW);
									flashState[end + 2] = (short)Strings.randomBetween(y, y + partH);
								}
							}
							else
							{
								drawMarker(g, flashState[end] , px, py, 0xFFFD43, 0xFFBF1B, 0xEE9C0B);
							}
							
							end += 3;
							
						}
					}
				}
			}
		}
	}
	
	/**
	 * Frames 3–4 draw a 2×2 pale dot, 5–6 a plus in color1, 7–8 four dashes two to three pixels
	 * out in color2, and 9–10 four dots four pixels out in color3. Any other frame draws nothing,
	 * which hides stars while their counters pass those values.
	 */
	private static void drawMarker(Graphics g, int frame, int x, int y, int color1, int color2, int color3)
	{
		
		switch (frame)
		{
			case 3:
			case 4:
				g.setColor(0xFFFEEC);
				g.fillRect(x, y, 2, 2);
				break;
				
			case 5:
			case 6:
				g.setColor(color1);
				g.fillRect(x, y - 2, 1, 5);
				g.fillRect(x - 2, y, 5, 1);
				break;
				
			case 7:
			case 8:
				g.setColor(color2);
				g.fillRect(x - 3, y , 2, 1);
				g.fillRect(x + 2, y , 2, 1);
				g.fillRect(x , y - 3, 1, 2);
				g.fillRect(x , y + 2, 1, 2);
				break;
				
			case 9:
			case 10:
				g.setColor(color3);
				g.fillRect(x - 4, y , 1, 1);
				g.fillRect(x + 3, y , 1, 1);
				g.fillRect(x , y - 4, 1, 1);
				g.fillRect(x , y + 3, 1, 1);
				break;
		}
		
		
	}
	
}
