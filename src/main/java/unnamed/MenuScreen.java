/*
 * Builds a full-screen two-column ItemList from GameState.entries and lets the player inspect or
 * act on the selected Entry. The list holds the selection, and an action popup (mode 0) opened on
 * it leads to one of two TextBox dialogs. One is a read-only detail TextBox (kind 3); the other is
 * an action TextBox (kind 2) whose confirmation opens a second popup (mode 1). After construction,
 * only handleKey creates and clears dialog and popup, and paint draws the layers in the order
 * list, dialog, popup. The list's items array holds the same entries as its rows, so
 * getSelectedItem maps the selection back to an Entry.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lists GameState.entries as a two-column table. A popup menu and a dialog can be layered above it, and
 * keys go to the topmost layer that exists.
 */
public final class MenuScreen extends Dialog {

    /**
     * Text dialog over the list; its kind decides whether confirming only closes it (3) or opens
     * the confirmation popup (any other kind).
     */
    private TextBox          dialog;


    /**
     * Option menu: mode 0 for the action menu, 1 for the confirmation.
     */
    private Dialog         popup;


    private ItemList         list;


    public MenuScreen() {
        super((short)(127));
        // With no entries the list is never created, so paint draws only the layers and
        // getSelectedItem returns null, which keeps the action popup from opening.
        if (GameState.entries==null||GameState.entries.isEmpty()) return;

        int size;
        String title=Strings.text(892);
        String[] header=new String[]{Strings.text(893), Strings.text(894)};
        // Each row is the entry name plus its label followed by Strings.text(895); a null entry
        // leaves its row unset.
        String[][] items=new String[(size=GameState.entries.size())][header.length];
        for (int i=0;i<size;i++){
            Entry entry;
            if((entry=(Entry)GameState.entries.elementAt(i))==null) continue;
            // The entry whose id matches GameState.selectedId is drawn with a distinct colour in both
            // columns.
            if(entry.id==GameState.selectedId){
                items[i][0]=ColoredText.wrapColor(entry.name, 0x00FF0000);
                items[i][1]=ColoredText.wrapColor(entry.label+Strings.text(895), 0x00FF0000);
            }
            else {
                items[i][0]=entry.name;
                items[i][1]=entry.label+Strings.text(895);
            }
        }
        // A copy of the entries in the same order becomes list.items, so row i of the list maps
        // back to entry i.
        Entry[] data=new Entry[size];
        GameState.entries.copyInto(data);
        list=ItemList.createWithTitle(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight, title, header, items);
        list.items=data;
    }
    /**
     * Clears the shared entries and selected id; a MenuScreen built afterwards has no list until
     * entries are filled again.
     */
    public final void releaseMemory() {
        GameState.entries=null;
        GameState.selectedId=-1;
    }

    public final void paint(Graphics g, int clipX, int clipY) {
        if (list!=null) list.paint(g, clipX, clipY);
        if (dialog!=null) dialog.paint(g, clipX, clipY);
        if (popup!=null) popup.paint(g);
    }



    public final String getSelectedText() {
        if (popup!=null) return popup.getSelectedText();
        return null;
    }


    /**
     * Keys go to the popup first, then to the dialog, and to the list only when neither exists.
     */
    public final void handleKey(int keyCode, int flags) {
        if (popup!=null) {
            // 65537 dismisses the popup; keys other than 65536 and 53 navigate inside it, while
            // those two confirm the highlighted option.
            if (keyCode==65537) {
                popup=null;
                return;
            }
            if (keyCode!=65536&&keyCode!=53) {
                popup.handleKey(keyCode, flags);
                return;
            }
            String text=popup.getSelectedText();
            if (text==null) return;
            // Options 43 and 55 act as cancel and only dismiss the popup.
            if (Strings.text(43).equals(text)||
                Strings.text(55).equals(text)) {
                popup=null;
                return;
            }

            // Mode 1 is the confirmation popup opened from the dialog branch below. Only the
            // option Strings.text(54) closes the screen.
            if (popup.mode==1) {
                if (Strings.text(54).equals(text)) close(18);
                popup=null;
                return;
            }
            // Option 896 builds a read-only detail sheet, one "label: value" line per field in its
            // own colour, and replaces the popup with a kind 3 TextBox.
            if(Strings.text(896).equals(text)) {

                Entry entry;
                if ((entry=this.getSelectedItem())!=null)
                {
                    String title=text;
                    String content= "";
                    if (entry==null) {
                        content = "";
                    }
                    else {
                        StringBuffer sb=new StringBuffer();
                        sb.append(Strings.text(905)); sb.append(": ");
                        sb.append(ColoredText.wrapColor(entry.name, 0x000000ff));
                        sb.append("\n");

                        sb.append(Strings.text(906)); sb.append(": ");
                        sb.append(ColoredText.wrapColor(entry.category, 0x000000ff));
                        sb.append("\n");

                        sb.append(Strings.text(907)); sb.append(": ");
                        sb.append(ColoredText.wrapColor(entry.cost, 0x000000ff));
                        sb.append("\n");

                        sb.append(Strings.text(908)); sb.append(": ");
                        // The level range reads as minLevel-maxLevel followed by
                        // Strings.text(242).
                        sb.append(ColoredText.wrapColor(entry.minLevel+"-"+entry.maxLevel+Strings.text(242), 0x008E569B));
                        sb.append("\n");

                        sb.append(Strings.text(909)); sb.append(": ");
                        sb.append("\n");
                        sb.append(ColoredText.wrapColor(entry.describeStatus(false), 0x00FF0000));
                        sb.append("\n");

                        sb.append(Strings.text(910)); sb.append(": ");
                        sb.append(ColoredText.wrapColor(entry.description, 0x00009F3C));
                        sb.append("\n");

                        sb.append(Strings.text(911)); sb.append(": ");
                        sb.append(ColoredText.wrapColor(entry.current+"/"+entry.maximum, 0x00009F3C));
                        sb.append("\n");

                        content=sb.toString();
                    }
                    dialog=new TextBox(2);
                    dialog.kind=3;
                    dialog.setColors(-1, -1, 0x004A3F34, 0x00FEF9B6);
                    dialog.setContent(title, content, 0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight, -1);
                    popup=null;
                }
                return;
            }
            // Option 897 checks the player's selected slot: an empty slot yields a kind 3 dialog
            // reporting Strings.text(1275). Otherwise it is kind 2 with Strings.text(1276), whose
            // placeholders take label, name, status and label again, in that order.
            if(Strings.text(897).equals(text)) {
                String title=text;
                String content= null;
                int type=0;
                if (false==GameState.player.data.hasItem(GameState.player.data.selectedSlot)) {
                    content= Strings.text(1275);
                    type=3;
                }
                else
                {
                    type=2;
                    Entry entry;
                    // With no selected entry the key is ignored and the popup stays open.
                    if ((entry=this.getSelectedItem())==null) return;else{
                        String message=Strings.text(1276);
                        message=ResourceReader.replacePlaceholders(message, new String[] {
                            ColoredText.wrapColor(entry.label, 0x00AE0E48),
                            ColoredText.wrapColor(entry.name, 0x000000FF),
                            ColoredText.wrapColor(entry.describeStatus(false), 0x00FF0000),
                            ColoredText.wrapColor(entry.label, 0x00AE0E48),
                        });
                        content=message;
                    }
                }
                dialog=new TextBox(2);
                dialog.kind=(short)(type);
                dialog.setColors(-1, -1, 0x004A3F34, 0x00FEF9B6);
                dialog.setContent(title, content, 0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight, -1);
            }

            // Reached after the option Strings.text(897) and for any option not matched above,
            // including Strings.text(898).
            this.close(0);
            popup=null;
        }
        else if (dialog!=null) {
            // While a dialog is open, 65537 dismisses it, 65536 or 53 confirm it, and other keys
            // go to the dialog itself.
            if (keyCode==65537){
                dialog=null;
            }
            else if (keyCode==65536||
                keyCode==53){

                // Confirming a kind 3 dialog only closes it; any other kind is replaced by a popup
                // listing Strings.confirmOptions under a question built from the entry label.
                if (dialog.kind==3) dialog=null;
                else
                {
                    dialog=null;
                    // the question text sits above the answer menu
                    int textTop=HudRenderer.centerY-75;
                    // The menu starts 5 px below a 100 px text area. E.g. centerY 160, height 320:
                    // textTop 85, menuY 190, menuHeight 130.
                    int menuY=textTop+100+5;
                    int menuHeight=HudRenderer.screenHeight-menuY;
                    String title=(Strings.text(389))+Strings.text(897)+"("+getSelectedItem().label+")"+ "?";
                    String[] items={title,};
                    popup=new Dialog(-1, menuY, -1, menuHeight, Strings.confirmOptions, null, -1, textTop, -1, 100, items, null);
                    popup.mode=1;
                    popup.show();
                }
            }
            else
                dialog.handleKey(keyCode, flags);
        }
        else {
            // The list sees every key first, so the navigation keys move its selection before the
            // switch below runs.
            if (null!=list) list.handleKey(keyCode, flags);
            switch (keyCode){
                case 65536:
                case 53:
                {
                    Entry entry;
                    // The action menu opens only when the selection maps to an Entry; it offers
                    // options 43, 896, 897 and 898 in that order.
                    if ((entry=this.getSelectedItem())!=null){
                        Vector items=new Vector();
                        items.addElement(Strings.text(43));
                        items.addElement(Strings.text(896));
                        items.addElement(Strings.text(897));
                        items.addElement(Strings.text(898));

                        String[] options=new String[items.size()];
                        items.copyInto(options);


                        popup=new Dialog(options);
                        popup.mode=0;
                        popup.show();
                    }
                    break;
                }
                // With no layer open, 65537 and 65540 close the screen with 1.
                case 65537:
                case 65540:
                    close(1);
                    break;
            }
        }
    }


    /**
     * Only the dialog receives per-frame updates.
     */
    public final void update() {
        if (dialog!=null) dialog.update();
    }
     public final Entry getSelectedItem() {
		// Returns null when there is no list, the selection lies outside items, or the item is not
		// an Entry.
		if (list==null) return null;
		Object object=list.getSelectedItem();
		if (object==null) return null;
		else if (!(object instanceof Entry)) return null;
		return (Entry)object;
    }


}// end class
