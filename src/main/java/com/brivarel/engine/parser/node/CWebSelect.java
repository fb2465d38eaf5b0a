/*
 * Select element that keeps only option children with non-empty content and tracks a selected
 * index into that list. The index is set by the first selected option added, reset to -1 by
 * rebuild, and changed by setSelectIndex, which fires the onChange action. getValue reports the
 * selected option's value or the element id; setValue ignores its input.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.action.ActionParser;
import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.attribute.dom.OptionDOM;
import com.brivarel.engine.parser.attribute.dom.SelectDOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebSelectDisplay;
import com.brivarel.util.L;

/**
 * <select> 元素解析器
 */
public class CWebSelect extends CWebElement {
	
	public static TagHandler tagHandler = null;
	/**
	 * -1 means no option is selected.
	 */
	private int selectedIndex = -1;
	
	public CWebSelect(DOM dom) {
		if (L.DEBUG) {
			L.d("CWebSelect", "created");
		}
		setType(18);
		setDOM(dom);
	}

	/**
	 * select只能添加option标签，多余的其它标签将被丢弃
	 */
	public boolean addChild(String id, CWebElement e) {
		// Only type-32 children are considered. Options with null or empty content are not added.
		// The first selected option added fixes selectedIndex. Returns false in every case.
		if (e!=null && e.getType() == 32) {
			CWebOption option = (CWebOption)e;
			OptionDOM dom = (OptionDOM)option.getDOM();
			if (dom.mContent != null && dom.mContent.length() > 0) {
				add(e);

				// The index is the option's position in mChildren right after it is added. If the
				// third accepted option is the first one selected, the index becomes 2, matching
				// getOptionContent and getOptionSelected.
				if (selectedIndex == -1 && dom.selected) {
					selectedIndex = mChildren.size() -1;
				}
			}
		}
		return false;
	}
	
	public Object createDisplay() {
		return new CWebSelectDisplay();
	}

	public void rebuild() {
		selectedIndex = -1;
		publish();
		super.rebuild();
	}

	/**
	 * A null param or "id" returns the id. "value" returns the selected option's value only when
	 * the index is within the child list, else null; any other param returns null.
	 */
	protected Object getValue(Object caller, Object param) {
		String s = null;
		if (param == null) {
			s = getID();
		} else if (param.equals("id")) {
			s = getID();
		} else if (param.equals("value") && mChildren != null 
				&& selectedIndex >=0 && selectedIndex < mChildren.size()) {
			CWebOption option = (CWebOption)mChildren.elementAt(selectedIndex);	
			s = ((OptionDOM)option.getDOM()).value;
		}
		return s;
	}
	
	/**
	 * No range check is done here. onChange fires only on a real change, and setting -1 clears the
	 * selection.
	 */
	public void setSelectIndex(int selectedIndex) {
		if (this.selectedIndex != selectedIndex) {
			this.selectedIndex = selectedIndex;
			onChange();
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	/**
	 * Returns the option's content, not its value. Any index other than -1 goes to
	 * getOptionContent without a range check.
	 */
	public String getSelectOption() {
		return (selectedIndex == -1) ? null : getOptionContent(selectedIndex);
	}
	
	public String getOptionContent(int index) {
		CWebOption option = (CWebOption)mChildren.elementAt(index);
		return ((OptionDOM)option.getDOM()).mContent;
	}
	
	public boolean getOptionSelected(int index) {
		CWebOption option = (CWebOption)mChildren.elementAt(index);
		return ((OptionDOM)option.getDOM()).selected;
	}
	
	/**
	 * Returns 0 when the child list does not exist.
	 */
	public int countOptions() {
		return (mChildren != null) ? mChildren.size() : 0;
	}
	
	/**
	 * Ignores all arguments; selection changes go through setSelectIndex.
	 */
	protected void setValue(Object value, Object caller, Object param) {
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}
	
	public static TagHandler initTagHandler() {
		if (tagHandler == null) {
			tagHandler = new CWebSelectTagHandler();
		}
		return tagHandler;
	}
	
	/**
	 * Returns false when no onChange action id is set; otherwise it delegates to ActionParser with
	 * this element and returns its result.
	 */
	public boolean onChange() {
		String actionID = getOnChange();
		
		if (L.DEBUG)
			L.d("CWebElement", "onChange ("+ actionID + ")" + " called from "
					+ this);
		
		if (null == actionID) {
			return false;
		}

		return ActionParser.getInstance().handle(this, actionID);
	}	

	/**
	 * Yields null when the DOM is absent or is not a SelectDOM.
	 */
	private String getOnChange() {
		return mDom != null && mDom instanceof SelectDOM ? ((SelectDOM)mDom).onChange : null;
	}
}
