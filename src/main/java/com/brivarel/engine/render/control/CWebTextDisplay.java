package com.brivarel.engine.render.control;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.brivarel.engine.parser.node.CWebText;
import com.brivarel.engine.render.core.Command;
import com.brivarel.engine.render.core.CommandListener;
import com.brivarel.engine.render.core.Component;
import com.brivarel.platform.Settings;
import com.brivarel.util.Font;
import com.brivarel.util.StringUtil;

import java.util.Vector;

/**
 * Displays the text of a CWebText node, either as one wrapped block or as positioned child blocks
 * added with addTextBlock.
 */
public class CWebTextDisplay extends Component implements CommandListener {

	//Content string.
	protected String mContent = null; 
	//The font of the Component.
	private Font mFont; 
	//style color of font
	private int mTextColor;
	//Text height in Y direction
	private int mLineHeight; 
	//The text total height.
	private int mLineTotalHeight; 
	
	private int mTextLeft;
	
	private CWebTextDisplay txtParent = null;

	//Formatted content (string array).
	private Vector<String> mFormatedContent = null;
	
	//Flag if this Component has been visited.
	private boolean mVisited = false;

	/**
	 * Constructor
	 */
	public CWebTextDisplay() {
		mContent = null;
	}

	/**
	 * Initiate the CWebTextDisplay
	 */	
	public boolean init() {
		//If this component is focusable, set its command listener.
		if (mDocument != null && mDocument.isFocusable()) {
			setCommandListener(this);
		}
	
		//Initiates its related font (client specific).
		initFont();

		//Initiates its related size (for layout calculation).
		initSize();
		
		//Initiates its related content size (for paint).
		initContentSize();
		
		return true;
	}

	/**
	 * Initiates font
	 */
	protected void initFont() {
		mFont = new Font();
		mFont.set(mStyle);
		mTextColor = mStyle.color;
	}
	
	/**
	 * A child block's own text wins, so child blocks never read the shared document.
	 */
	protected String getContent() {
		return txtParent != null ? mContent : ((CWebText)mDocument).getContent();
	}
	
	
	protected void initSize() {	
		//Sets preferred width and height of Component.
		setPrefSize(mStyle.width, mStyle.height);		
		mFont.bind(this.getPaint());
	}
	
	/**
	 * Calculate the layout.
	 */
	public void validate() {
		boolean contentChanged = false;
		
		String newContent = getContent();
		if(mContent == null || !mContent.equals(newContent)) {
			mContent = newContent;
			contentChanged = true;
		}
		
		int prefWidth = getPrefWidth();
		int screenWidth = Settings.getScreenWidth();
		
		// 80001 marks an undefined preferred size
		if (prefWidth == AUTO || prefWidth > screenWidth) {
			int contentWidth = mFont.stringWidth(mContent);
			int parentWidth = this.getParentPrefWidth(this);
			
			if(contentWidth > parentWidth) contentWidth = parentWidth;
			if(contentWidth > screenWidth) contentWidth = screenWidth;
			setPrefWidth(contentWidth);
			prefWidth = contentWidth;
		}
		
		if(mFormatedContent == null || contentChanged) {
			mFormatedContent = StringUtil.format(mContent, mFont, prefWidth, prefWidth);
			int fontHeight = mFont.getHeight();
			
			// A negative line_height is a percentage of the font height: -150 with a font height
			// of 20 gives 30.
			if(mStyle.line_height < 0) {
				mLineHeight = -mStyle.line_height * fontHeight / 100;
			}
			else mLineHeight = mStyle.line_height;
			
			// Lines never overlap: with a font height of 20, any line height up to 20 becomes 21.
			if(mLineHeight <= fontHeight) mLineHeight = fontHeight + 1;
			
			mLineTotalHeight = mLineHeight * mFormatedContent.size();
		}
		
		// Inline text is one line tall; the surplus lines are drawn ellipsised.
		if(mStyle.inline) {
			this.setPrefHeight(mLineHeight);
		}
		else if(this.getPrefHeight() == AUTO) {
			this.setPrefHeight(mLineTotalHeight);
		}
		
		super.validate();
	}	
	
	/**
	 * OnCommand event, see the interface definition in CommandListener.
	 */	
	public boolean onCommand(Command cmd, Component cmp) {	
		mVisited = true;
		repaint();
		return mDocument.onClick();
	}
	
	/**
	 * OnHold event, see the interface definition in CommandListener.
	 */		
	public boolean onHold(Command cmd, Component cmp) {
		return mDocument.onHold();
	}
	
	/**
	 * OnFocus event, see the interface definition in CommandListener.
	 */		
	public boolean onFocus(Command cmd, Component cmp) {
		return false;
	}		
	
	/**
	 * Draw out text display
	 */
	public void onDraw(Canvas canvas) {
			if(mChildren != null) this.drawTextBlock(canvas);
			else if(mFormatedContent != null) this.drawNormalText(canvas);
	}
	
	
	/**
	 * Clears its text blocks.
	 */
	public void refresh() {
		mChildren = null;
	}
	
	/**
	 * get a string from the text by idx
	 */
	public String getStringByWidth(int width, int idx) {
		return StringUtil.formatLine(mContent, mFont, idx, width);
	}
	
	/**
	 * Returns the width of txt in this component's font, or 0 for null. The first block turns off
	 * this component's background and border.
	 */
	public int addTextBlock(String txt, int x, int y) {
		int txtWidth = 0;
		
		if(txt!=null) {
			if(mChildren==null) {
				mChildren = new Vector();
				enableBG = false;
				enableBorder = false;
			}
			
			CWebTextDisplay txtDis = new CWebTextDisplay();
			// Content and parent must be set before init and validate, which read mStyle,
			// mDocument and the content.
			txtDis.setContent(txt);
			txtDis.setTxtParent(this);
			txtDis.init();
			txtDis.validate();
			
			txtDis.setLayoutX(x);
			txtDis.setLayoutY(y);		
			enableBG = false;
			enableBorder = false;
			txtWidth = mFont.stringWidth(txt);
		}
		
		return txtWidth;
	}
	
	/**
	 * The child shares the parent's style and document; parent.add only stores it once mChildren
	 * exists.
	 */
	private void setTxtParent(CWebTextDisplay parent) {
		this.txtParent = parent;
		this.mStyle = txtParent.mStyle;
		this.mDocument = txtParent.mDocument;
		parent.add(this);
	}
	
	private void add(CWebTextDisplay txt) {
		if(mChildren != null) {
			mChildren.addElement(txt);
		}
	}
	
	/**
	 * Returns whether idx still lies inside the content.
	 */
	public boolean isEnd(int idx) {
		return (mContent != null && idx < mContent.length());
	}		
	
	
	/**
	 * Draw out normal text
	 */
	private void drawNormalText(Canvas canvas) {
		Paint paint = this.getPaint();
		
		if(isOnFocus()) mTextColor = mStyle.active_color;
		else if(mVisited) mTextColor = mStyle.visited_color;
		else mTextColor = mStyle.color;
	
		paint.setColor(mTextColor);
		
		int containerWidth = this.getContentWidth();
		int containerHeight = this.getContentHeight();
				
		mFont.bind(paint);		
		switch(mStyle.text_align)
		{
		case 8113:
			mTextLeft = containerWidth >> 1;
			paint.setTextAlign(Paint.Align.CENTER);			
			break;
		case 8112:
			mTextLeft = containerWidth;
			paint.setTextAlign(Paint.Align.RIGHT);			
			break;
		default:
			mTextLeft = 0;
			paint.setTextAlign(Paint.Align.LEFT);			
			break;
		}
		
		paint.setAntiAlias(true);
		int y = 0;
		int baseline = mFont.getBaseLineOffset();
		int index = 0;
		
		String text = null;
		int lineSize = mFormatedContent.size();
		// Integer division runs first: a font height of 20 gives 20 / 7 * 2 = 4.
		int thick = mFont.getHeight() / 7 * 2;
			
		while (index < lineSize) {
			text = mFormatedContent.elementAt(index);
			if(mStyle.inline && lineSize > 1) {
				text = text.substring(0, Math.max(0, text.length() - 2));
				text = text.concat("...");
			}
			
			canvas.drawText(text, mTextLeft, y + baseline, paint);
			
			// 8118 is the line-through decoration
			if(mStyle.text_decoration == 8118) {				
				paint.setColor(mTextColor);
				int textWidth = mFont.stringWidth(text);
				int lineLeft;
				
				if(paint.getTextAlign() == Paint.Align.CENTER) {
					lineLeft = mTextLeft - (textWidth >> 1);
				}
				else lineLeft = mTextLeft;
				
				canvas.drawRect(lineLeft, y + baseline - thick - 2, 
						(paint.getTextAlign()==Paint.Align.RIGHT) ? 
								(lineLeft - textWidth) : (lineLeft + textWidth), y + baseline - thick, paint);
			}
			
			paint.setColor(mTextColor);	
					
			index++;
			y += mLineHeight;
			
			// Lines below the content height are not drawn.
			if (y >= containerHeight) {
				break;
			}
		}		
	}
	
	/**
	 * Draw out text that is split into several blocks.
	 */	
	private void drawTextBlock(Canvas canvas) {
		if(mChildren !=null) {
			for(int i = 0; i < mChildren.size(); i++) {
				CWebTextDisplay txtDis = (CWebTextDisplay) mChildren.elementAt(i);
				canvas.translate(txtDis.getLayoutX(), txtDis.getLayoutY());
				txtDis.paint(canvas);
				canvas.translate(-txtDis.getLayoutX(), -txtDis.getLayoutY());
			}
		}
	}

	private void setContent(String txt) {
		this.mContent = txt;
	}
	
	/**
	 * Walks up the document's displays until one has a defined width; returns 80001 when none has.
	 */
	private int getParentPrefWidth(Component cmp) {
		int prefWidth = AUTO;	
		
		Component pCmp = (Component)cmp.getDocument().getParent().getDisplay();
		if(pCmp != null) {
			prefWidth = pCmp.getPrefWidth();
			if(prefWidth == AUTO) prefWidth = this.getParentPrefWidth(pCmp);
		}
		else prefWidth = AUTO;
		
		return prefWidth;
	}
}
