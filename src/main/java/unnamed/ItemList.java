/*
 * Shows a table of coloured text cells inside a dialog rectangle, with an optional title bar and a
 * header row. A single header is drawn as a title instead, and a scroll bar appears when there are
 * more rows than space. The constructor turns the string arrays into ColoredText rows and fixes
 * the layout: column count, per-column alignment, visible row count and column width. handleKey
 * moves selectedRow and keeps firstVisibleRow following it. paint reads that state each frame,
 * draws the visible slice and scrolls any over-wide cell of the selected row as a marquee. A
 * caller may attach a parallel items array so the selected row maps back to an object.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemList extends Dialog {

    private int             textColor=0x00604B48;
    private int             evenRowColor=0x00DBDEA3;
    private int             oddRowColor=0x00FEF8B6;
    private int             selectedRowColor=0x00FFCE4B;

    private int             headerColor=0x00A2CD64;
    private int             dividerColor=0x00699526;
    private int             headerTextColor=0x00001900;
    /**
     * Set only in the constructor when rows outnumber the visible space; it narrows the columns by
     * the scroll bar width and turns on the scroll bar in paint.
     */
    private boolean         scrollable=false;

    /**
     * Indexed like the rows: getSelectedItem returns items[selectedRow], so the caller has to fill
     * it in the same order as the rows passed to the constructor.
     */
    public Object[]           items;// e.g. Entry

    /**
     * Zero-based index into rows; it starts at 0 and handleKey wraps it within 0 to rowCount-1.
     */
    int            selectedRow;
    private int             firstVisibleRow; // 界面上的第一行是从第几行起的
    private int             visibleRowCount; // 界面可以显示多少行
    private int             rowCount;        // 一共多少行
    private int             columnCount;     // 几列
    private int             columnWidth;     // 每列宽度
    private int             rowHeight;       // 每行高度
    private int         textOffsetY;     // 行内文本Y偏移量
    /**
     * Y of the first data row, recorded by paint so the scroll bar starts below the title and
     * header.
     */
    private int             rowsTop;
    private int             scrollBarHeight; // 滚动条总高度
    private Vector          headers=new Vector();
    private Vector          rows=new Vector();
    private String          title=null;
    private int[]           columnAlignments;
    /**
     * Once resetLastColumn sets this, over-wide cells in every column take the clip-and-marquee
     * path in paint.
     */
    private boolean         lastColumnFixed=false;

    /**
     * Per-column marquee offset in pixels and the paint counter that paces it; resetTicks clears
     * both whenever the selection moves.
     */
    private int[]           scrollOffsets;
    private int[]           tickCounts;

    /**
     * Returns null when no items array is attached or the selection falls outside it, for example
     * when items is shorter than the row list.
     */
    public final Object getSelectedItem() {
        if (this.items==null) return null;
        int n;
        if (0<=(n=this.selectedRow)&&
            n<this.items.length) return this.items[n];
        else return null;
    }

    /**
     * Makes the last column left-aligned (4) and sets lastColumnFixed; does nothing if
     * columnAlignments was never created.
     */
    public final void resetLastColumn(boolean toCenter) {
        if (null==columnAlignments) return;
        columnAlignments[columnAlignments.length-1]=4;
        this.lastColumnFixed=true;
    }

    private ItemList(int x, int y, int width, int height,
        String title,
        String[] headers,
        String[][] rows) {
        super((short)(16));
        rowHeight=Strings.lineHeight;
        // rowHeight equals Strings.lineHeight here, so this offset is 0; it only matters if
        // rowHeight is made taller than a text line.
        textOffsetY=(rowHeight-Strings.lineHeight)/2;
        this.x=x;
        this.y=y;
        this.width=width;
        this.height=height;
        this.title=title;
        // Headers set the column count first; when rows are given, the length of the first row
        // overrides it, and every row is then read with that many columns.
        if(headers!=null) {
            for (int i=0;i<headers.length;i++)
                this.headers.addElement(ColoredText.of(headers[i]));
            columnCount=headers.length;
        }
        if (rows!=null) {
            this.columnCount=rows[0].length;
            this.rowCount=rows.length;
        }
        this.columnAlignments=new int[this.columnCount];
        for (int i=0,len=this.columnCount;i<len;i++)
            this.columnAlignments[i]=4;
        // Columns default to left alignment; with three or more columns the last one is
        // right-aligned, e.g. a 3-column table gets {4, 4, 8}.
        if (3<=this.columnCount)
            this.columnAlignments[this.columnCount-1]=8;
        this.scrollOffsets=new int[this.columnCount];
        this.tickCounts=new int[this.columnCount];
        for (int i=0,rowsCount=this.rowCount;i<rowsCount;i++){
            ColoredText[] cells=new ColoredText[this.columnCount];
            for (int j=0,len2=this.columnCount;j<len2;j++)
                cells[j]=ColoredText.of(rows[i][j]);
            this.rows.addElement(cells);
        }
        // Row space is the height minus 6 px of padding and one itemHeight each for a header and a
        // title. E.g. height 200, itemHeight 20, rowHeight 20 with both present: (200-6-20-20)/20
        // = 7 rows.
        int tmp=this.height-6;
        if(headers!=null) tmp-=GameClient.itemHeight;
        if (title!=null) tmp-=GameClient.itemHeight;
        this.visibleRowCount=tmp/rowHeight;
        // Clamped to rowCount so a short list draws no empty rows; only a list longer than the
        // space becomes scrollable.
        if(this.visibleRowCount>rowCount)this.visibleRowCount=
          rowCount;
        else if(this.visibleRowCount<rowCount)
          this.scrollable=true;
        // Columns share the width minus 4 px margins on each side, less the scroll bar when shown.
        // E.g. width 240, two columns, no scroll bar: 232/2 = 116 px each. With no columns,
        // columnWidth stays 0.
        tmp=this.width-8;
        if (this.scrollable) tmp-=HudRenderer.scrollBarWidth;
        if (0!=columnCount)
        this.columnWidth=tmp/columnCount;

    }

    public static ItemList create(int x, int y, int width, int height, String[] headers, String[][] rows){
        return createWithTitle(x, y, width, height, null, headers, rows);
    }
    public static ItemList createWithTitle(int x, int y, int width, int height, String title, String[] headers, String[][] rows){
        return new ItemList(x, y, width, height, title, headers, rows);
    }
    public static ItemList createCentered(int width, int height, String[] headers, String[][] rows)
    {
        // Centres the list by halving the spare space, e.g. a 200 px wide list on a 240 px screen
        // gets x = 20.
        return create((HudRenderer.screenWidth-width)>>1, (HudRenderer.screenHeight-height)>>1, width, height, headers, rows);
    }
    /**
     * The single header is painted as a title band rather than a header row, and the list fills
     * the whole screen.
     */
    public static ItemList createSingleTitle(String title, String[][] rows){
        String[] headers=new String[]{title};
        return create(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight, headers, rows);
    }


    /**
     * Codes 53 and 65536 close with 0, and 65537 and 65540 close with 1; 50 and 56 move the
     * selection up and down, wrapping at both ends.
     */
    public final void handleKey(int keyCode, int param){
        switch(keyCode){
            case 53:
            case 65536:
                this.close(0);
                break;
            case 65537:
            case 65540:
                this.close(1);
                break;
            case 50:
            {
                // Moving above row 0 wraps to the last row and scrolls it to the bottom of the
                // view, e.g. 10 rows with 7 visible gives firstVisibleRow 3; the clamp covers
                // lists that fit entirely.
                if(--this.selectedRow<0){
                    this.selectedRow=this.rowCount-1;
                    this.firstVisibleRow=this.rowCount-this.visibleRowCount;
                    if(this.firstVisibleRow<0) this.firstVisibleRow=0;
                }
                else if(this.selectedRow<this.firstVisibleRow) this.firstVisibleRow--;
                // The newly selected row starts its marquee from offset 0.
                this.resetTicks();
                break;
            }
            case 56:
            {
                this.selectedRow++;
                // Moving past the last row wraps to the top and resets the view; otherwise the
                // view scrolls one row when the selection passes its bottom edge.
                if(this.selectedRow>=this.rowCount){
                    this.selectedRow=0;
                    this.firstVisibleRow=0;
                }
                else if(this.selectedRow>=this.firstVisibleRow+this.visibleRowCount)
                    this.firstVisibleRow++;
                this.resetTicks();
                break;
            }
            default:break;
        }
    }
    public final void paint(Graphics g, int clipX, int clipY){
        int y, x, i, j, n;
        int left=this.x;
        int top=this.y;
        // Everything is clipped to the dialog rectangle; the clip is narrowed per cell for
        // over-wide text and restored afterwards.
        g.setClip(left, top, this.width, this.height);
        HudRenderer.fillArea(g, left, top, this.width, this.height, this.oddRowColor);
        // Content starts 4 px in and 3 px down unless a title or header moves y further.
        x=left+4;y=top+3;
        int headerTop=top;
        if (title!=null){
            g.setColor(textColor);
            HudRenderer.drawTitle(g, title, left, top, this.width, GameClient.itemHeight, 1);
            headerTop+=GameClient.itemHeight;
            y=headerTop;
        }
        // With exactly one header it is drawn as a second title band across the full width, not as
        // a column header.
        if (headers.size()==1){
            g.setColor(textColor);
            ColoredText header=(ColoredText)headers.elementAt(0);
            if (null!=header){
                HudRenderer.drawTitle(g, header.text, left, headerTop, this.width, GameClient.itemHeight, 1);
            }
            y=headerTop+GameClient.itemHeight;
        }
        else if (headers.size()>1){
            j=x;
            g.setColor(headerColor);
            g.fillRect(j, y, this.width-8, rowHeight);
            g.setColor(dividerColor);
            g.fillRect(j, y+rowHeight, this.width-8, 2);
            if (this.scrollable){
                g.fillRect(j+this.width-8-HudRenderer.scrollBarWidth, y, 2+HudRenderer.scrollBarWidth, rowHeight+2);
            }
            else{
                g.fillRect(j+this.width-8, y, 2, rowHeight+2);
            }
            for (i=0;i<this.columnCount&&i<headers.size();i++){
                g.setColor(headerTextColor);
                ColoredText header=(ColoredText)headers.elementAt(i);
                if (header!=null){
                    // Alignments 4 and 8 match Graphics.LEFT and Graphics.RIGHT, each combined with
                    // Graphics.TOP. A right-anchored cell is drawn at the column's right edge.
                    if (columnAlignments[i]==8)
                        header.draw(g, j+columnWidth, y, columnAlignments[i]|Graphics.TOP);
                    else
                        header.draw(g, j, y, columnAlignments[i]|Graphics.TOP);
                    j+=columnWidth;
                }
            }
            // Rows begin one itemHeight below the header top, whatever rowHeight is.
            y=headerTop+GameClient.itemHeight;
        }
        // Saved for the scroll bar, which is drawn after the row loop.
        this.rowsTop=y;
        n=this.width-8;
        if (this.scrollable) n-=HudRenderer.scrollBarWidth;
        // Only the window from firstVisibleRow to firstVisibleRow+visibleRowCount-1 is drawn; row
        // parity picks the stripe colour and the selected row overrides it.
        for (i=this.firstVisibleRow;
             i<this.firstVisibleRow+this.visibleRowCount &&
             i<this.rowCount;i++){
            j=x;
            g.setColor((i&1)==0?
                    evenRowColor:
                    oddRowColor);
            if (i==this.selectedRow){
                g.setColor(selectedRowColor);
            }
            g.fillRect(j, y, n, rowHeight);
            for (int col=0;col<this.columnCount;col++){
                g.setColor(textColor);
                ColoredText cell=this.getCell(i, col);
                if ((null!=cell) && (null!=cell.text)){
                    int w;
                    // The text width w is measured, and the overflow branch can be taken, only
                    // when lastColumnFixed is set or the table has at least two columns with the
                    // second left-aligned and this is one of the first two columns. Otherwise
                    // cells are drawn whole however wide they are. Because of short-circuiting, w
                    // is always assigned whenever the else branch runs.
                    if ((!this.lastColumnFixed&&
                            (this.columnCount<2||
                              (this.columnAlignments[1]!=4)||
                              (col>1)))||
                            (w=Strings.font.stringWidth(cell.text))<=this.columnWidth){
                        if (this.columnAlignments[col]==8)
                            cell.draw(g, j+columnWidth, y + textOffsetY, columnAlignments[col]|Graphics.TOP);
                        else
                            cell.draw(g, j, y + textOffsetY, columnAlignments[col]|Graphics.TOP);
                        j+=columnWidth;
                    }
                    else{
                        // text wider than the column: marquee on the selected row, truncated elsewhere
                        g.setClip(j, y, this.columnWidth, this.rowHeight);
                        if (i==this.selectedRow){
                            // The counter advances once per paint of this cell and the offset
                            // moves 6 px every fourth paint. After the text has scrolled its full
                            // width it restarts one column width to the right, e.g. w 50,
                            // columnWidth 40: offsets 6, 12 … 48, 54, then -40.
                            this.tickCounts[col]++;
                            if((this.tickCounts[col]&3)==0){
                                this.scrollOffsets[col]+=6;
                                if(this.scrollOffsets[col]>=w)
                                this.scrollOffsets[col]=-this.columnWidth;
                            }
                            cell.draw(g, (j-this.scrollOffsets[col]),
                                    y + textOffsetY, columnAlignments[col] | Graphics.TOP);
                        }
                        else{
                            // Other rows in a multi-column table show at most four characters plus
                            // an ellipsis, drawn through Graphics.drawString with TOP|LEFT (0x14)
                            // instead of the cell's own draw.
                            String text=cell.text;
                            if (this.columnCount>1&&cell.text.length()>4)
                                text=cell.text.substring(0, 4)+"...";
                            g.drawString(text, j, y + textOffsetY, 0x14);
                        }
                        j+=this.columnWidth;
                        // Restores the dialog clip that was narrowed for this cell.
                        g.setClip(left, top, this.width, this.height);
                    }
                }
                else j+=this.columnWidth;
            }
            y+=this.rowHeight;
        }
        // The clip is reset to the full screen before the scroll bar and arrow are drawn.
        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        if (this.scrollable){
            n=HudRenderer.scrollBarWidth;
            j=(this.x+this.width-4-n);
            // The bar runs from the first row down to 3 px above the dialog bottom, 4 px inside
            // the right edge, and receives the visible count, total and first visible row to show
            // the scroll position.
            this.scrollBarHeight=(this.y+this.height-3)-this.rowsTop;
            HudRenderer.drawScrollBar(g, j, this.rowsTop, n, this.scrollBarHeight, this.visibleRowCount, this.rowCount, this.firstVisibleRow);
            // The arrow is shown while rows remain below the selection.
            if (this.selectedRow<this.rowCount-1) HudRenderer.drawArrowIcon(g, left+(this.width>>1), top+(this.height)-4, 17, 3);
        }
    }

    /**
     * Called on every selection move, so a marquee never resumes mid-scroll on a different row.
     */
    private void resetTicks()
    {
        if(this.tickCounts!=null){
            int i=0;
            while(i<this.tickCounts.length)this.tickCounts[i++]=0;
        }
        if(this.scrollOffsets!=null){
            int i=0;
            while(i<this.scrollOffsets.length)this.scrollOffsets[i++]=0;
        }
    }

    /**
     * The marquee advances from paint, so no per-frame work happens here.
     */
    public final void update(){
    }
    /**
     * Returns the first-column text of the selected row, or null when that row or cell is missing.
     */
    public final String getSelectedText(){
        ColoredText cell=this.getCell(this.selectedRow, 0);
        if (null==cell) return null;
        else return cell.text;
    }
    /**
     * Bounds-checked lookup used by paint and getSelectedText; any out-of-range index gives null,
     * which paint treats as an empty cell.
     */
    private ColoredText getCell(int row, int col){
        if (this.rows==null) return null;
        if (row<0||row>=this.rows.size()) return null;
        ColoredText[] rowItem=(ColoredText[])this.rows.elementAt(row);
        if (rowItem==null) return null;
        if (col<0||col>=rowItem.length) return null;
        return rowItem[col];
    }
    public final int getRowCount(){
        if (this.rows==null) return 0;
        return this.rows.size();
    }
    public final int getSelectedRow(){
        return this.selectedRow;
    }
    /**
     * Mode 110 drops the shared GameState cache and then falls through to the garbage collection
     * used by modes 80 and 82 to 84; other modes do nothing.
     */
    public final void releaseMemory(){
        switch (mode){
            case 110:
                GameState.cache=null;
                GameState.cacheValid = false;
            case 80:
            case 82:
            case 83:
            case 84:
                System.gc();
                break;
        }
    }
    /**
     * Replaces one cell in place; null text or an index outside the existing rows or columns is
     * ignored, so no rows can be added this way.
     */
    public final void setCell(int row, int col, String text){
        if (null==text) return;
        if (0>row||row>=rows.size()) return;
        ColoredText[] cells;
        if(null==(cells=(ColoredText[])rows.elementAt(row))) return;
        if (0>col||col>=cells.length) return;
        cells[col]=ColoredText.of(text);
    }


}// end class
