/*
 * Implements one row of a list screen, built from five text items (title, right-side text, first
 * line, second line and full text), an optional main image with a secondary image drawn over its
 * corner, an optional check box and an expand/collapse arrow. State comes from the constructors,
 * from stream entries decoded one at a time by applyField, or from the named string and int
 * property setters. Most setters only mark the layout dirty, and placeAt then re-lays out the
 * children and derives the row height. paintContent draws using those results, so placeAt must run
 * before paintContent. registerUrl handles activation by toggling the check box, toggling the
 * expand state, running the screen's item action, or asking for confirmation first.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListRow extends Widget implements Actionable,Countable,Callback {
	private TextItem titleLine;
	private TextItem rightSideLine;
	private TextItem firstLine;
	private TextItem secondLine;
	private TextItem fullTextLine;
	/**
	 * Loaded once when the class initialises; expandIcon is compared to these two by identity to
	 * tell open from closed.
	 */
	private static final Image openIcon=ImageCache.get(ImageCache.OPEN_ARROW);
	private static final Image closedIcon=ImageCache.get(ImageCache.CLOSED_ARROW);
	public boolean checked;
	private boolean checkEnabled;
	/**
	 * -1 means no line limit. placeAt copies a positive value into minLines when the first or
	 * second line is visible.
	 */
	private byte maxLines;
	private byte minLines;
	private Image image;
	public Image secondaryImage;
	/**
	 * Row height worked out by placeAt and returned by getHeight; paintContent uses it as the
	 * height of the background.
	 */
	public int height3;
	/**
	 * A negative value means unset. Drawing then falls back to a default colour for the row's
	 * kind.
	 */
	private int bgColor;
	private int borderColor;
	private String value;
	/**
	 * Adds title style bits unless the row is a header: 1 adds bit 4 and 2 adds bit 8.
	 */
	private byte markerState;
	/**
	 * Bit flags: 1 removes the row after a handled action, 2 header, 4 expandable, 8 wrapping, 16
	 * vertically centred, 32 highlighted, 64 linked, 0x80 note indicator, 0x100 hides the link
	 * arrow.
	 */
	private int attributes3;
	public int rowIndex;
	public int tag;

	private int titleColor;
	private int firstLineColor;
	private int textColor;
	private int rightSideColor;
	public short minImageWidth;
	public short minImageHeight;
	private String confirmMessage;
	public String imageUrl;
	public String secondaryImageUrl; 
	private byte xMargin;
	private int bgGradientStart;
	private int bgGradientEnd;
	private String resolvedLink;
	public boolean noDivider;
	public boolean flagged;
	/**
	 * Kept after placeAt replaces the right-side text with its resolved value, so the key is
	 * looked up again on every layout.
	 */
	private String localizationKey;
	private Image expandIcon;
	public boolean imageLoaded;
	/**
	 * Merged into children by placeAt, skipping any element already present.
	 */
	public Vector extraChildren;
	/**
	 * Layout walks this list in order, so the right-side text is placed before the title on the
	 * same line, and pieces split from the full text are inserted right after it.
	 */
	private Vector children;
	/**
	 * Bottom of the lowest visible child relative to the row, set by placeAt and used for the
	 * height and for vertical centring.
	 */
	private int contentHeight;
	/**
	 * placeAt only recomputes child positions when this is set, and clears it when done.
	 */
	private boolean layoutDirty;

	{
		checked=false;
		checkEnabled=false;
		maxLines=-1;
		minLines=-1;
		bgColor=-1;
		borderColor=-1;
		titleColor=-1;
		firstLineColor=-1;
		textColor=-1;
		rightSideColor=-1;
		minImageWidth=0;
		minImageHeight=0;
		xMargin=5;
		bgGradientStart=-1;
		bgGradientEnd=-1;
		noDivider=false;
		flagged=false;
		expandIcon=closedIcon;
		imageLoaded=false;
		extraChildren=null;
		children=null;
		layoutDirty=true;
	}

	/**
	 * Every public constructor passes through here, so every row has the same five children in the
	 * same order.
	 */
	private ListRow(ListScreen screen,String text,int maxLines,Image image,Image secondaryImage){
		super(screen, 3);
		this.maxLines=(byte) maxLines;
		this.image=image;
		this.secondaryImage=secondaryImage;
		this.bgColor=bgColor;
		
		titleLine=new TextItem(screen, "");
		rightSideLine=new TextItem(screen, "");
		firstLine=new TextItem(screen, "");
		secondLine=new TextItem(screen, "");
		fullTextLine=new TextItem(screen, "");
		children=new Vector();
		children.addElement(rightSideLine);
		children.addElement(titleLine);
		children.addElement(firstLine);
		children.addElement(secondLine);
		children.addElement(fullTextLine);
		setRightSideText(text);
	}
	public ListRow(ListScreen screen){
		this(screen, null, -1, null, null);
	}
	public ListRow(ListScreen screen,String fullText,String righSideText,int maxLines,Image image,Image secondaryImage){
		this(screen,righSideText,maxLines,image,secondaryImage);
		setFullText(fullText);
	}
	public ListRow(ListScreen screen,String firstLine,String secondLine,String rightSideText,int maxLines,Image image,Image secondaryImage){
		this(screen,rightSideText,maxLines,image,secondaryImage);
		setLines(firstLine, secondLine);
	}
	public ListRow(ListScreen screen,String title,String firstLine,String secondLine,String rightSideText,int maxLines,Image image,Image secondaryImage){
		this(screen,rightSideText,maxLines,image,secondaryImage);
		setLines(firstLine, secondLine);
		setTitleText(title);
	}
	
	
	/**
	 * Only an expandable row whose arrow is currently closed counts as selectable.
	 */
	public final boolean isSelectable() {
		return isExpandable()&&expandIcon==closedIcon;
	}
	public final void onSizeChanged() {
		layoutDirty=true;
	}
	/**
	 * Relayout is requested only when the effective image box changes. With minImageWidth 32,
	 * swapping a 20 px wide image for a 24 px one keeps the width at 32, so only a height change
	 * would dirty the layout.
	 */
	public final void setImage(Image image) {
		int width=getContentWidth();
		int height=getContentHeight();
		this.image=image;
		if(getContentWidth()!=width||getContentHeight()!=height){
			layoutDirty=true;
		};
	}

	public final void setMinImageWidth(short minImageWidth) {
		this.minImageWidth=minImageWidth;
		layoutDirty=true;
	}
	/**
	 * The count reported through Countable is the stored tag.
	 */
	public final int getCount() {
		return tag;
	}
	private boolean isHeader(){
		return(attributes3&2)!=0?true:false;
	}
	public final boolean isExpandable() {

		return (attributes3&4)!=0?true:false;
	}


	public final boolean isWrapping() {

		return (attributes3&8)!=0?true:false;
	}
	private boolean isVerticallyCentered(){		
		return (attributes3&16)!=0?true:false;
	}
	public final boolean isHighlighted(){
		return (attributes3&32)!=0?true:false;
	}


	private boolean isLinked() {

		return (attributes3&64)!=0?true:false;
	}



	/**
	 * The full text is split into separate pieces when the row wraps or the owning screen is
	 * multiline.
	 */
	private boolean splitsFullText() {
		return isWrapping()||(screen!=null&&screen.isMultiline());
	}

	private int resolveBgColor() {

		return bgColor>=0?bgColor:Colors.DEFAULT_BG;
	}



	public final void setTitleText(String title) {
		titleLine.setText(title);
		layoutDirty=true;
	}
	public final String getTitleText() {

		return titleLine.text;
	}
	/**
	 * Flag changes made here do not set layoutDirty; the int property "attributes" does.
	 */
	public final void addFlags(int flags){
		attributes3|=flags;
	}
	public final void removeFlags(int flags){
		attributes3&=~flags;
	}
	/**
	 * Never returns null: a missing image gives the placeholder, which the size and drawing code
	 * treat as no image.
	 */
	public final Image getImage() {	
		return(image==null)?ImageCache.placeholder:image;
	}
	
	public final Image getSecondaryImage() {
		return (secondaryImage==null)?ImageCache.placeholder:secondaryImage;
	}
	public final synchronized void setFullText(String text) {
		fullTextLine.setText(text);
		layoutDirty=true;
	}
	public final String getFullText() {
		return fullTextLine.text;
	}

	private void setLines(String firstLine,String secondLine) {		
		this.firstLine.setText(firstLine);
		this.secondLine.setText(secondLine);
		layoutDirty=true;
	}

	public final void setFirstLine(String line) {
		firstLine.setText(line);
		layoutDirty=true;
	}

	public final void setSecondLine(String line) {
		secondLine.setText(line);
		layoutDirty=true;
	}
	
	public final void setRightSideText(String text) {
		rightSideLine.setText(text);
		layoutDirty=true;
	}
	private String getRightSideText() {

		return rightSideLine.text;
	}
	private boolean isCheckedAndEnabled() {
		return checkEnabled?checked:false;
	}
	/**
	 * Forces false while the check box is disabled, so checkEnabled has to be set before this is
	 * called.
	 */
	private void setChecked(boolean checked) {
		this.checked=checkEnabled?checked:false;
	}
	/**
	 * The placeholder counts as zero width, and a positive minImageWidth acts as a floor. Min 40
	 * with a 32 px image gives 40, with no image still 40, and min 0 with no image gives 0.
	 */
	private int getContentWidth() {
		Image image;
		int width=((image=getImage())==null||image==ImageCache.placeholder)?0:getImage().getWidth();
		return minImageWidth>0?Math.max(minImageWidth, width):width;
	}
	private int getContentHeight() {
		Image image;
		int height= ((image=getImage())==null||image==ImageCache.placeholder)?0:getImage().getHeight();
		return minImageHeight>0?Math.max(minImageHeight, height):height;
	}
	/**
	 * Negative values count as unset, which is why unset colours are stored as -1.
	 */
	private static int valueOrDefault(int value,int defaultValue) {
		return value>=0?value:defaultValue;
	}
	/**
	 * The last argument is passed straight to setRightAligned.
	 */
	private static void applyLineStyle(TextItem textItem,int textColor,int focusColor,int style,boolean selectable) {
		textItem.textColor=textColor;
		textItem.focusColor=focusColor;
		textItem.style=style;
		textItem.setRightAligned(selectable);
	}
	/**
	 * Runs at the start of every placeAt, so styles and visibility always follow the current texts
	 * and flags.
	 */
	private void applyLineStyles() {
		// a right side text starting with "$:" is a key resolved at layout time
		if(TextUtil.startsWithIgnoreCase(rightSideLine.text, "$:"))
			localizationKey=rightSideLine.text;
		int i;
		// i becomes 8 only when there is no key and the widget's own style has bit 8. The right
		// side then gets style 0 instead of 8, and the other lines get bit 8 added; for example
		// the first line becomes 8|2 = 10.
		if(TextUtil.isEmpty(localizationKey)&&(style&8)!=0)
			i=8;
		else i=0;
		applyLineStyle(rightSideLine, valueOrDefault(rightSideColor, 0x8FBAE4), Colors.RIGHT_SIDE_FOCUS, (i==8)?0:8, true);  
		// Title style always includes 0x12. A header adds 4, and other rows add i plus the marker
		// bits.
		applyLineStyle(titleLine, valueOrDefault(titleColor, isExpandable()?Colors.EXPANDED_TITLE:Colors.TITLE), Colors.TITLE_FOCUS, 0x12|(isHeader()?4:i|(markerState==1?4:markerState==2?8:0)), true);  
		applyLineStyle(firstLine, valueOrDefault(firstLineColor, Colors.FIRST_LINE), Colors.FIRST_LINE_FOCUS, i|2,true);  
		applyLineStyle(secondLine, valueOrDefault(textColor, 0x808080), Colors.SECOND_LINE_FOCUS, i|2, true);
		applyLineStyle(fullTextLine, valueOrDefault(textColor, 0x808080), Colors.SECOND_LINE_FOCUS, i|2, false);
		// Each line is shown only when its text is non-empty.
		titleLine.setVisibleAndRedraw(!TextUtil.isEmpty(titleLine.text), false);  
		rightSideLine.setVisibleAndRedraw(!TextUtil.isEmpty(rightSideLine.text), false);  
		firstLine.setVisibleAndRedraw(!TextUtil.isEmpty(firstLine.text), false);  
		secondLine.setVisibleAndRedraw(!TextUtil.isEmpty(secondLine.text), false);  
		fullTextLine.setVisibleAndRedraw(!TextUtil.isEmpty(fullTextLine.text), false);  
	}
	/**
	 * Fills metrics with the left edge at index 0 and the row's bottom edge at indexes 1 and 2.
	 */
	public final void placeAt(Font font,short startX,int startY,short left,int bottom,short width,int[] metrics) {
		applyLineStyles();
		if((firstLine.isEffectivelyVisible()||secondLine.isEffectivelyVisible())&&maxLines>0){
			minLines=maxLines;
		}
	    // A row without full text is switched to vertical centring, and that flag stays set
	    // afterwards.
	    if(!fullTextLine.isEffectivelyVisible()){
	    	attributes3|=0x10;
	    }
		if(extraChildren!=null){
			synchronized(children){
				for(int i=0;i<extraChildren.size();i++){
					Object object=extraChildren.elementAt(i);
					if(!children.contains(object))
						children.addElement(object);
				}
			}
		}
		// If the lookup gives back the key itself, the row is hidden. The check mark character
		// U+2713 turns on the note indicator flag and shows no text. Because layoutDirty is set
		// here, rows with a key re-lay out on every call.
		if(!TextUtil.isEmpty(localizationKey)){
			String value=MORANGE.instance.getVariableValue(localizationKey);
			if(localizationKey.equals(value))
				setVisible(false);
			if("\u2713".equals(value)){
				addFlags(128);
				value="";  
			}else removeFlags(128);
			rightSideLine.setText(value);
			layoutDirty=true;
		}
		// The margin is applied to both sides: width 240 with xMargin 5 gives startX+5 and width
		// 230.
		this.startX=(short) (startX+xMargin);
		
		this.startY=startY+(noDivider?2:0);
		this.width=(short) (width-xMargin*2);
		int contentWidth=getContentWidth();
		Image imgMarker= getIndicatorImage();
		int checkWidth= checkEnabled?(getCheckIcon().getWidth()+4):0;

		// Text width left after the image, check box, 8 px padding and indicator. Width 230 with a
		// 32 px image (36), a 16 px check icon (20) and a 10 px marker (12) gives 230-56-8-12 =
		// 154.
		int max_item_width=this.width-(short)((contentWidth==0?0:(contentWidth+4))+checkWidth)-8-(imgMarker==null?0:(imgMarker.getWidth()+2));
		
		if(layoutDirty){

			// drop the pieces split from the full text by an earlier layout
			Vector vector=this.children;
			synchronized(vector){
			for(int i=0;i<vector.size();i++){
				Widget widget=(Widget)vector.elementAt(i);
				if(widget.getUserData()==fullTextLine){
					vector.removeElementAt(i);
					i--;
				}
			}
			}
			// fullTextLine is passed as the last argument, and the removal loop above drops
			// children whose getUserData() is fullTextLine. Bit 2 is cleared from the pieces'
			// style.
			if(splitsFullText()&&fullTextLine.isEffectivelyVisible()){
				fullTextLine.setVisibleAndRedraw(false, false);
				Vector items=new Vector();
				String value=fullTextLine.text;
				Smiley.appendSmileyItems(screen, items, value, 0,value.length(),fullTextLine.style&~2, fullTextLine.textColor, fullTextLine.backgroundColor, fullTextLine.getUrl(),  true, fullTextLine);
				synchronized(children){
					int mIndex=children.indexOf(fullTextLine);
					// Inserting from last to first, each at mIndex+1, leaves the pieces in their
					// original order straight after fullTextLine.
					for(int i=items.size()-1;i>=0;i--){
						children.insertElementAt(items.elementAt(i), mIndex+1);
					}
				}

			}
			this.contentHeight=0;
			Vector items;
			if((items=children)!=null){				
				synchronized(items){
					// tY is the bottom of everything placed so far, lY is the top of the current
					// line, and lX and rX are the left and right cursors on that line.
					int tY=0;
					int lY=0;
					short itemWidth=(short)max_item_width;
					short lX=0;
					short rX=0;
					byte maxLines=this.maxLines;
				    // A visible title gets one extra line on top of the limit.
				    if(titleLine.isEffectivelyVisible()&&maxLines>0){
				    	maxLines++;    	
					}
					int[] lineMetrics=new int[3];
					int widthLimit=itemWidth;
			
					for(int i=0;i<items.size();i++){
						Widget widget;
						if((widget=(Widget)items.elementAt(i)).isEffectivelyVisible()){
							int widgetStyleFlags=widget.style;
							// start a new row below everything placed so far
							if((widgetStyleFlags&1)!=0){lX=rX=0;lY=tY;}
							boolean rightAligned=(widgetStyleFlags&8)!=0;
							if(widget instanceof TextItem){
								TextItem textItem=(TextItem)widget;
								textItem.onSizeChanged();
								// Each text item is given the line budget still left, and its end
								// position and line bottoms come back in lineMetrics.
								textItem.layoutText(font,rightAligned?rX:lX,lY,(short)0,tY,itemWidth,lineMetrics,widthLimit,maxLines);
								// The budget only shrinks when the item moved below its starting
								// line, and it stops at 0.
								if(maxLines>=0&&lineMetrics[1]>lY){
									maxLines-=textItem.getLineCount();
									if(maxLines<0)maxLines=0;
								}
							}else widget.layout(rightAligned?rX:lX,lY,0,tY,itemWidth,lineMetrics);
							if (rightAligned)
								rX=(short)lineMetrics[0];
							else lX =(short)lineMetrics[0];
							
							// While a widget stays on the same line, the next one gets only the
							// width left over. For example, itemWidth 154 with a 40 px right-side
							// text leaves 114 for the title.
							widthLimit=(lY==lineMetrics[1])?(widthLimit-widget.getVisibleWidth()):itemWidth;
							lY=lineMetrics[1];
							tY=lineMetrics[2];
							this.contentHeight=Math.max(this.contentHeight, widget.startY+widget.getVisibleHeight());
						}
					}
				}
			}
			layoutDirty=false;
		}else if(splitsFullText()){
			// the pieces split from the full text stand in for it
			fullTextLine.setVisibleAndRedraw(false, false);
		}
		
		// Height of the image box, or 0 when there is no image.
		int lines=getContentHeight();
		if(isHeader()){
			// Headers get a fixed two-line height plus 4, ignoring their content.
			this.height3=ImageCache.lineHeight+4+ImageCache.lineHeight;
		}else{
		int viewHeight=Math.max(imgMarker==null?0:imgMarker.getHeight(), lines==0?0:(lines+4));
		
		int contentHeight=this.contentHeight;
		// Enforces minLines times the line height. minLines 3 with a 14 px line gives at least 42.
		if(minLines>0)
			contentHeight=Math.max(contentHeight, (minLines>0?ImageCache.lineHeight:0)+(minLines>1?(minLines-1)*ImageCache.lineHeight:0));
		
		// After the 2 subtracted below, a normal row ends up 2 px taller than its tallest part.
		this.height3=Math.max(viewHeight, contentHeight)+4;
		}
		this.height3-=2;
		metrics[1]=metrics[2]=this.startY+this.height3;
		metrics[0]=left;
	}
	public final int getDefaultWidth() {
		
		return 1;
	}
	public final int getHeight() {

		return height3;
	}
	public final int getWidth() {

		return width;
	}
	private Image getCheckIcon() {

		return ImageCache.get(isCheckedAndEnabled()?ImageCache.CHECKED:ImageCache.UNCHECKED);
	}

	/**
	 * True when the row has a URL, can expand, or has a check box.
	 */
	public final boolean hasUrl(){	
		return(TextUtil.isEmpty(getUrl())&&!isExpandable()&&!checkEnabled)?false:true;
	}
	/**
	 * Checked in this order: check box toggle, expand toggle, direct action when there is no
	 * confirmation message, and otherwise a Yes/No prompt. Only the Yes item is given this row.
	 */
	public final void registerUrl() {
		if(checkEnabled){
			setChecked(!isCheckedAndEnabled());
			screen.fireItemChange(this);
			screen.markDirty();
			ListScreen.markAllDirty(); ListScreen.repaintDisplay();
			return;
		}
		if(isExpandable()){
			expandIcon=(expandIcon==openIcon)?closedIcon:openIcon;
			screen.fireItemChange(this);
			screen.onReset();
			return;
		}
		if(TextUtil.isEmpty(confirmMessage)){
			if(screen.onItemAction(this)){
				// Flag 1 removes the row once the screen reports that it handled the action.
				if((attributes3&1)!=0)
				screen.removeItem(this);
				return;
			}
			return;
		}
		Vector vector=new Vector(); 
		MenuItem yesItem=new MenuItem(2,Strings.get("Yes") ,1,0,this);
		MenuItem noItem=new MenuItem(3,Strings.get("No") ,1,1,null);
		vector.addElement(yesItem);
		vector.addElement(noItem);
		screen.showWithCommands(confirmMessage,null, vector, 0);
	}
	
	/**
	 * The expand arrow takes priority. Headers get nothing, then the note icon if flag 0x80 is
	 * set, then the link arrow if the row has a URL and flag 0x100 is clear.
	 */
	private Image getIndicatorImage(){
		if(isExpandable()){
			return expandIcon;
		}else{
			if(isHeader())return null;
			if((attributes3&0x80)!=0)return ImageCache.get(ImageCache.NOTE);
			if((attributes3&0x100)==0&&
					(!TextUtil.isEmpty(getUrl())))
				return ImageCache.ARROW;
			return null;
		}
	}
	


	/**
	 * The local startY holds the row height height3, not a coordinate. x and y plus topY give the
	 * row's top-left corner on screen.
	 */
	public final void paintContent(Graphics g, int x, int y, int viewWidth,int topY,boolean highlighted) {
		int startX=x+this.startX;
		int startY=this.height3;
		int innerTop=y+topY;
		Image imgMarker=getIndicatorImage();
		int i;
		int bgColor=highlighted?Colors.SELECTED_BG:resolveBgColor();
		int borderColor=this.borderColor<0?Colors.BORDER:this.borderColor;
		// An expandable row with no colour of its own uses the expanded background.
		if(!highlighted&&isExpandable()){			
			if(this.bgColor<0)bgColor=Colors.EXPANDED_BG;
		}
		if(highlighted){   
			GradientCache.drawGradient(g, startX, innerTop, width-1, startY,Colors.GRADIENT_START,Colors.GRADIENT_END, false);			
			g.setColor(Colors.LINE);
			g.drawLine(startX, innerTop,startX+width-1,innerTop);
		}else if(bgGradientStart>=0&&bgGradientEnd>=0){
			if(bgGradientStart==bgGradientEnd){
				GradientCache.drawGradient(g, startX, innerTop, width-1, startY,bgGradientStart);
			}else{
				GradientCache.drawGradient(g, startX, innerTop, width-1, startY,bgGradientStart,bgGradientEnd, false);
			}
			if(isHeader()){ 
				g.setColor(borderColor);
				g.drawRect(startX,innerTop,width,startY);
			}
		}else if(isHeader()){
			// Headers without bgColor use a fixed default colour and always get a border.
			GradientCache.drawGradient(g, startX, innerTop, width-1, startY,this.bgColor<0? 0xCECECE:this.bgColor);
			g.setColor(borderColor);
			g.drawRect(startX,innerTop,width,startY);
		}else{
			// Fill only when the resolved colour is non-negative; expandable rows use a gradient
			// call instead of fillRect.
			if(bgColor>=0){

				if(isExpandable()){
					GradientCache.drawGradient(g, startX, innerTop, width-1, startY, bgColor);
				}else{
					g.setColor(bgColor);
					g.fillRect(startX,innerTop,width,startY);
				}
			}
			g.setColor(borderColor);
			if(!noDivider)
			g.drawLine(startX , innerTop ,startX+width-1,innerTop);
		}
		
		
		// Content is inset 2 px from the top and 4 px from the left, and the usable height is the
		// row height minus 4.
		int visibleHeight=startY-4;
		innerTop+=2;
		startX+=4;
		if(checkEnabled){
			Image checkImage=getCheckIcon();
			// The check icon is centred vertically, and the content cursor then moves past it plus
			// 4 px.
			int yC=innerTop+(visibleHeight-checkImage.getHeight())/2;
			g.drawImage(checkImage,startX,yC,0);
			startX+=checkImage.getWidth()+4;
		}
		Image image= getImage();
		int imageWidth=getContentWidth();
		int imageHeight=getContentHeight();
		int imageY=innerTop+(visibleHeight-imageHeight)/2;
		imageY++;
		// The image is centred inside the minImageWidth box: min 40 with a 32 px image offsets it
		// by 4.
		int imgX=startX+(minImageWidth>image.getWidth()?(minImageWidth-image.getWidth())/2:0);
		
		
		if(image!=ImageCache.placeholder){
			g.drawImage(image,imgX,imageY,0);
		}
		// the secondary image is drawn over the bottom right corner of the main one
		image=getSecondaryImage();
		if(image!=null&&image!=ImageCache.placeholder){
			// Aligns the secondary image's right and bottom edges with the image box.
			int imgX2=imgX+imageWidth-image.getWidth();
			int imageY2=imageY+imageHeight-image.getHeight();
			
			g.drawImage(image,imgX2,imageY2,0);
		}
		
		if(imageWidth>0)startX+=imageWidth+4;
		Vector items;
		if((items=children)!=null){
			// Shifts the children down by half the unused height, less 2.
			if(isVerticallyCentered()){
				innerTop+= (startY-this.contentHeight)/2-2;
			}
			synchronized(items){
			
				int lX=startX;
				for(i=0;i<items.size();i++){
					Widget widget;
					// Children keep the vertical offsets worked out by placeAt, relative to
					// innerTop.
					int lY=(widget=(Widget)items.elementAt(i)).startY;
					if(isLinked()&&widget instanceof TextItem){
						TextItem textItem=(TextItem)widget;
						
						// visited links are drawn in purple
						textItem.textColor=
							MORANGE.instance.isVisitedUrl(resolvedLink)?
							0x800080:textItem.textColor;
					}
					widget.paint(g,lX, innerTop+lY, viewWidth, 0,highlighted);
				}
			}
		}
		
		// Drawn 4 px from the row's right edge and centred in the row height.
		if(imgMarker!=null){		  
			g.drawImage(imgMarker,x+this.startX+this.width-4-imgMarker.getWidth(),y+topY+(startY-imgMarker.getHeight())/2,0);
		}
	}

	/**
	 * Updates the two items at once so colours change without waiting for the next layout.
	 */
	public final void setTextColor(int textColor) {
		this.textColor=textColor;
		fullTextLine.textColor=textColor;
		secondLine.textColor=textColor;
		
	}

	/**
	 * Properties not handled here are looked up in the base class.
	 */
	public final String getStringProperty(String name) {
		if(TextUtil.equalsOptionalCase("imageUrl", name, true)) return imageUrl;
		else if(TextUtil.equalsOptionalCase("secondaryImageUrl", name, true)) return secondaryImageUrl; 
		else if(TextUtil.equalsOptionalCase("confirmMessage", name, true)) return confirmMessage;
		else if(TextUtil.equalsOptionalCase("title", name, true)) return getTitleText();
		else if(TextUtil.equalsOptionalCase("fullText", name, true)) return getFullText();
		else if(TextUtil.equalsOptionalCase("rightSideText", name, true)) return getRightSideText();
		else{
			return super.getStringProperty(name);
		}		
	}
	/**
	 * Colour values are parsed as base 16 with the current value as the fallback, so "FF0000"
	 * gives 0xFF0000 and unparsable input keeps the old colour. Colour changes repaint all
	 * screens, text changes reset the owning screen, and a new image URL clears the loaded image
	 * so the placeholder shows.
	 */
	public final void setStringProperty(String name,String value) {			
		if(TextUtil.equalsOptionalCase("confirmMessage", name, true))this.confirmMessage=value;
		
		else if(TextUtil.equalsOptionalCase("bgColor", name, true)){
			this.bgColor=TextUtil.parseIntOr(value, 16, bgColor);
			ListScreen.markAllDirty(); ListScreen.repaintDisplay();
		}
		else if(TextUtil.equalsOptionalCase("titleColor", name, true)){
			this.titleColor=TextUtil.parseIntOr(value, 16, titleColor);
			titleLine.textColor=titleColor;
			ListScreen.markAllDirty(); ListScreen.repaintDisplay();
		}else if(TextUtil.equalsOptionalCase("firstLineColor", name, true)){
			this.firstLineColor=TextUtil.parseIntOr(value, 16, firstLineColor);
			firstLine.textColor=firstLineColor;
			ListScreen.markAllDirty(); ListScreen.repaintDisplay();
		}else if(
				TextUtil.equalsOptionalCase("secondLineColor", name, true)||
				TextUtil.equalsOptionalCase("fullTextColor", name, true)
				)
		{
			setTextColor(TextUtil.parseIntOr(value, 16, textColor));
			ListScreen.markAllDirty(); ListScreen.repaintDisplay();			
		}else if(TextUtil.equalsOptionalCase("rightSideColor", name, true)){
			this.rightSideColor=TextUtil.parseIntOr(value, 16, rightSideColor);
			rightSideLine.textColor=rightSideColor;
			ListScreen.markAllDirty(); ListScreen.repaintDisplay();
		}
		else if(TextUtil.equalsOptionalCase("borderColor", name, true)){
			this.borderColor=TextUtil.parseIntOr(value, 16, borderColor);
			ListScreen.markAllDirty(); ListScreen.repaintDisplay();
		}else if(TextUtil.equalsOptionalCase("bgGradientStart", name, true)){
			this.bgGradientStart=TextUtil.parseIntOr(value, 16, bgGradientStart);
			ListScreen.markAllDirty(); ListScreen.repaintDisplay();
		}else if(TextUtil.equalsOptionalCase("bgGradientEnd", name, true)){
			this.bgGradientEnd=TextUtil.parseIntOr(value, 16, bgGradientEnd);
			ListScreen.markAllDirty(); ListScreen.repaintDisplay();
		}else if(TextUtil.equalsOptionalCase("imageUrl", name, true)){
			this.imageUrl=value;
			image=null;
		}
		else if(TextUtil.equalsOptionalCase("secondaryImageUrl", name, true)){
			this.secondaryImageUrl=value;
			secondaryImage=null;
		}
		else if(TextUtil.equalsOptionalCase("value", name, true)){
			this.value=value;
		}else if(TextUtil.equalsOptionalCase("title", name, true)){
			setTitleText(value);
			screen.onReset();
		}else if(TextUtil.equalsOptionalCase("rightSideText", name, true)){
			setRightSideText(value);
			screen.onReset();
		}else if(TextUtil.equalsOptionalCase("fullText", name, true)){
			setFullText(value);
			screen.onReset();
		}else if(TextUtil.equalsOptionalCase("firstLineText", name, true)){
			setFirstLine(value);
			screen.onReset();	
		}else if(TextUtil.equalsOptionalCase("secondLineText", name, true)){
			setSecondLine(value);
			screen.onReset();
		}else{
			super.setStringProperty(name, value);
		}		
	}

	public final int getIntProperty(String name) {
		// isOpen reads 0 for open and 1 for closed, matching setIntProperty and stream entry 35.
		if(TextUtil.equalsOptionalCase("checkEnabled", name, true)) return(checkEnabled?1:0);
		else if(TextUtil.equalsOptionalCase("isOpen", name, true)) return (expandIcon==openIcon?0:1);
		else if(TextUtil.equalsOptionalCase("isChecked", name, true)) return(checked?1:0);
		else if(TextUtil.equalsOptionalCase("maxLines", name, true)) return maxLines;
		else if(TextUtil.equalsOptionalCase("minLines", name, true)) return minLines;
		else if(TextUtil.equalsOptionalCase("attributes", name, true)) return attributes3;
		else if(TextUtil.equalsOptionalCase("xMargin", name, true)) return xMargin;
		else{
			return super.getIntProperty(name);
		}		
	}	
	/**
	 * Layout-related settings mark the layout dirty and reset the screen; unknown names go to the
	 * base class.
	 */
	public final void setIntProperty(String name,int value) {	
		if(TextUtil.equalsOptionalCase("checkEnabled", name, true)){
			checkEnabled=value==1;
			screen.onReset();
		}else if(TextUtil.equalsOptionalCase("isOpen", name, true)){
			expandIcon=(value==0?openIcon:closedIcon);
			screen.onReset();
		}else if(TextUtil.equalsOptionalCase("isChecked", name, true)){
			checked=value==1;
			ListScreen.markAllDirty(); ListScreen.repaintDisplay();
		}else if(TextUtil.equalsOptionalCase("maxLines", name, true)){
			maxLines=(byte)value;
			layoutDirty=true;
			screen.onReset();
		}else if(TextUtil.equalsOptionalCase("minLines", name, true)){
			minLines=(byte)value;
			layoutDirty=true;
			screen.onReset();
		}else if(TextUtil.equalsOptionalCase("attributes", name, true)){
			attributes3=value;
			layoutDirty=true;
			screen.onReset();
		}else if(TextUtil.equalsOptionalCase("xMargin", name, true)){
			xMargin=(byte)value;
			layoutDirty=true;
			screen.onReset();
		}		
		else 			
			super.setIntProperty(name, value);		
	}
	/**
	 * A checked row with no value reports "on"; an unchecked or non-checkable row reports an empty
	 * string.
	 */
	public final String getValue() {
		return isCheckedAndEnabled()?TextUtil.orDefault(value, "on"):"";		
	}
	/**
	 * Only checked rows write their data.
	 */
	public final void write(OutputStream stream) throws IOException {
		if(checkEnabled&&isCheckedAndEnabled())
			super.write(stream);
	}

	/**
	 * Builds a new row from this one's settings and texts. extraChildren are duplicated through
	 * Widget.duplicateAll with the given user data and stay null when that returns null.
	 */
	public final Widget newInstance(String userData) {
		ListRow li=new ListRow(screen);
		li.resolvedLink=resolvedLink;
		li.attributes3=attributes3;
		li.bgColor=bgColor;
		li.borderColor=borderColor;
		li.checkEnabled=checkEnabled;
		li.confirmMessage=confirmMessage;
		li.flagged=flagged;
		li.noDivider=noDivider;
		li.titleColor=titleColor;
		li.minImageHeight=minImageHeight;
		li.minImageWidth=minImageWidth;
		li.expandIcon=expandIcon;
		li.height3=height3;
		li.image=image;
		li.imageUrl=imageUrl;
		li.checked=checked;
		li.imageLoaded=imageLoaded;
		li.maxLines=maxLines;
		li.minLines=minLines;
		li.tag=tag;
		li.rightSideColor=rightSideColor;
		li.textColor=textColor;
		li.secondaryImage=secondaryImage;
		li.secondaryImageUrl=secondaryImageUrl;
		li.localizationKey=localizationKey;
		li.markerState=markerState;
		li.firstLineColor=firstLineColor;
		li.titleLine.setText(titleLine.text);
		li.rightSideLine.setText(rightSideLine.text);
		li.firstLine.setText(firstLine.text);
		li.secondLine.setText(secondLine.text);
		li.setFullText(fullTextLine.text);
		li.value=value;
		li.xMargin=xMargin;
		li.bgGradientStart=bgGradientStart;
		li.bgGradientEnd=bgGradientEnd;
		Vector copied;
		if((copied=Widget.duplicateAll(userData, extraChildren))!=null){
			li.extraChildren=copied;
			li.layoutDirty=true;
		}
		return li;
	}
	/**
	 * Clears the base right-to-left style bit, then reads stream entries, which arrive through
	 * applyField. Linked rows resolve their URL against the screen, and an image wider than
	 * minImageWidth is scaled down to it.
	 */
	public ListRow(ListScreen screen,InputStream stream) throws IOException{
		this(screen);		
		super.removeStyle(Widget.rtlStyleBit);
		StreamUtil.readEntries(stream,this);
		String url;
		if(!TextUtil.isEmpty((url=getUrl()))&&screen!=null){
		if(isLinked()){
			resolvedLink=screen.resolveUrl(url);
			if(url.equals(resolvedLink))
				resolvedLink=url;
			}
		}
		if(image!=null&&minImageWidth>0){					
		if(image.getWidth()>minImageWidth)
				image=StreamUtil.scaleImage(image,minImageWidth);
		}
	}
	/**
	 * Each entry type sets one field, and unknown types are passed to the base class. Most setters
	 * here do not mark the layout dirty; the instance initialiser already leaves it set.
	 */
	public synchronized final void applyField(byte type, byte[] value) throws IOException {
		
		switch(type){
		
		// label
		case 1:  
			setLabel(TextUtil.decodeUtf8(value));
			break;
		// max lines
		case 2:
			// One signed byte, so -1 again means no limit.
			if(value!=null)
			maxLines=value[0];
			break;
			
		// full text
		case 3:  
			fullTextLine.setText(TextUtil.decodeUtf8(value));
			break;
		// first line
		case 4: 
			firstLine.setText(TextUtil.decodeUtf8(value));
			break;
		// second line
		case 5:  
			secondLine.setText(TextUtil.decodeUtf8(value));
			break;
		// right side text
		case 6:  
			rightSideLine.setText(TextUtil.decodeUtf8(value));
			break;
		// image
		case 7:  
			if(value!=null){
				this.image=ImageLoader.createImage(value,0,value.length);
				imageLoaded=true;
			}
			break;
		// secondary image
		case 8:  
			if(value!=null){
				this.secondaryImage=ImageLoader.createImage(value,0,value.length);
				imageLoaded=true;
			}
			break;
		// set check enabled
		case 9: 
			// checkEnabled is set before setChecked, which would otherwise force the value to
			// false.
			if(value==null||value.length<=0)break; 
			checkEnabled=true;
			setChecked(value[0]!=0);
			break;
		// value
		case 10:  
			this.value=TextUtil.decodeUtf8(value);
			break;
		// title
		case 21:  
			titleLine.setText(TextUtil.decodeUtf8(value));
			break;
		// attributes
		case 22:  
			this.attributes3=StreamUtil.readIntFromBytes(value);
			break;
		// row index
		case 23:  
			this.rowIndex=StreamUtil.readIntFromBytes(value);
			break;
		// tag
		case 24:  
			this.tag=StreamUtil.readIntFromBytes(value);
			break;
		// title color
		case 25:  
			this.titleColor=StreamUtil.readIntFromBytes(value);
			break;
		// first line color
		case 26:  
			this.firstLineColor=StreamUtil.readIntFromBytes(value);
			break;
		// text color
		case 27:  
			this.textColor=StreamUtil.readIntFromBytes(value);
			break;
		// right side color
		case 28:  
			this.rightSideColor=StreamUtil.readIntFromBytes(value);
			break;
		// min image width
		case 29:  
			this.minImageWidth=(short)StreamUtil.readShortFromBytes(value);
			break;
		// min image height
		case 30:  
			this.minImageHeight=(short)StreamUtil.readShortFromBytes(value);
			break;			
		// confirm message
		case 31:
			// An empty decoded message falls back to the localised "Confirm?" text.
			confirmMessage=TextUtil.orDefault(TextUtil.decodeUtf8(value), Strings.get("Confirm?"));
			break;
		// image url
		case 32:  
			this.imageUrl=TextUtil.decodeUtf8(value);				
			break;
		// secondary image url
		case 33:
			this.secondaryImageUrl=TextUtil.decodeUtf8(value);
			break;
		// bg color
		case 34:  
			this.bgColor=StreamUtil.readIntFromBytes(value);
			break;
		case 35:
			// A first byte of 0 means open, anything else closed.
			this.expandIcon=(value[0]==0?openIcon:closedIcon);
			break;
		case 36:
			this.markerState=value[0];
			break;
		// border color
		case 37:  
			this.borderColor=StreamUtil.readIntFromBytes(value);
			break;
		// min lines
		case 38:
			if(value!=null)
			minLines=value[0];
			break;
		// xMargin
		case 39:
			if(value!=null)
			xMargin=value[0];
			break;
		// bgGradientStart
		case 40: 
			this.bgGradientStart=StreamUtil.readIntFromBytes(value);
			break;
		// bgGradientEnd
		case 41: 
			this.bgGradientEnd=StreamUtil.readIntFromBytes(value);
			break;
		default:
			super.applyField(type,value);
			break;
		}
	}

	/**
	 * Finishing a row is handled as activating it.
	 */
	public final void onDone() {
		registerUrl();		
	}
}
