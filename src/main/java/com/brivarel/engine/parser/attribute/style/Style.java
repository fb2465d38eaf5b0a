/*
 * Holds one style's attribute values, parsed from the attributes of the current XML element, and
 * combines styles into one. A single AttrParser, static and shared by every instance, is built by
 * the first constructor call and given the attribute names in a fixed order. parse() reads the
 * values back in that same index order and turns each string into an int code, color, string or
 * boolean. In most int fields 99999 marks an unset value. The copy, copyParentStyle and merge
 * methods use inherit() so that an unset value takes another style's value or a fixed default, and
 * setDefaultValues() puts those defaults back.
 */
package com.brivarel.engine.parser.attribute.style;

import com.brivarel.engine.parser.attribute.AttrParser;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.iconcache.IconCacheObject;
import com.brivarel.platform.Settings;

public class Style {

	/**
	 * Shared by all Style objects; its registered names fix the index order that parse() relies
	 * on, so it is created and registered once and then reused.
	 */
	private static AttrParser mParser = null;
    
	public String id;
	/**
	 * Color fields hold 32-bit ARGB values from parseColor, or 99999 when the attribute was
	 * absent.
	 */
	public int color;	   // 默认颜色
	public int visited_color;// 访问颜色
	public int active_color;// 激活颜色
	public int hover_color	;// 按下颜色
	/**
	 * parseAlign gives 8111 for left, 8113 for center and 8112 for right, or 99999 when absent;
	 * text_align uses the same codes.
	 */
	public int align;	      // 居左、居右、居中显示
	public int vertical_align;// 垂直居上/居下/居中显示
	public int layout;
	public int background_color;
	public String default_image;
	public String background_image;
	public String active_background_image;
	public IconCacheObject default_image_object;
	public IconCacheObject background_image_object;
	public IconCacheObject active_background_image_object;
	public int priority;

	public int background_repeat;
	public int text_align;
	public int text_decoration; // 文字修饰
	public int font_family;
	public int font_style;
	public int font_size;

	public int list_style_type;
	public String list_style_image;

	/**
	 * A '%n' value is stored as -n by parseInt, so a negative padding or margin comes only from a
	 * percentage.
	 */
	public int padding		;// 相对自己内容填充的距离
	public int padding_left;
	public int padding_top;
	public int padding_right;
	public int padding_bottom;

	public int border_style;
	public int border_width;
	public int border_color;
	public int active_border_color;
	public int border_left_style;
	public int border_left_width;
	public int border_left_color;
	public int border_right_style;
	public int border_right_width;
	public int border_right_color;
	public int border_top_style;
	public int border_top_width;
	public int border_top_color;
	public int border_bottom_style;
	public int border_bottom_width;
	public int border_bottom_color;

	public int margin	;//	相对填充物的距离
	public int margin_left;
	public int margin_top;
	public int margin_right;
	public int margin_bottom;

	/**
	 * 80001 marks auto or absent for width and height, instead of the 99999 used elsewhere; '%n'
	 * is stored as -n.
	 */
	public int width;
	public int height;
	public int line_height;

	public int position;
	public int left;
	public int top;
	public int right;
	public int bottom;

	/**
	 * Once false, merge and copyParentStyle never set it back to true.
	 */
	public boolean visibility;
	public boolean inline;
	
	/**
	 * Fields start at Java defaults (zero, null, false) until setDefaultValues(), parse() or a
	 * copy fills them.
	 */
	public Style() {
		init();
	}
	
	private void init() {
		// Only the first Style built creates and registers the shared parser; later instances skip
		// registration, so the index order is set once.
		if (mParser == null) {
			mParser = new AttrParser();
			init(mParser);
		}
	}
	
	// Registration order defines the value indices read in parse()
	private void init(AttrParser parser) {
		// Index 0; each registerName call takes the next index, so adding, removing or moving a
		// name here shifts every later getValue index in parse() unless parse() is changed to
		// match.
		parser.registerName("id");
		parser.registerName("color");				// 默认颜色
		parser.registerName("visited-color");		// 访问颜色
		parser.registerName("active-color");		// 激活颜色
		parser.registerName("hover-color");			// 按下颜色
		parser.registerName("align");				// 居左、居右、居中显示
		parser.registerName("vertical-align");		// 垂直居上/居下/居中显示
		parser.registerName("layout");
		parser.registerName("background-color");
		parser.registerName("default-image");
		parser.registerName("background-image");
		parser.registerName("active-background-image");
		parser.registerName("priority");

		parser.registerName("background-repeat");
		parser.registerName("text-align");
		parser.registerName("text-decoration");		// 文字修饰
		parser.registerName("font-family");
		parser.registerName("font-style");
		parser.registerName("font-size");

		parser.registerName("list-style-type");
		parser.registerName("list-style-image");
		
		parser.registerName("padding");				// 相对自己内容填充的距离
		parser.registerName("padding-left");
		parser.registerName("padding-top");
		parser.registerName("padding-right");
		parser.registerName("padding-bottom");

		parser.registerName("border-style");
		parser.registerName("border-width");
		parser.registerName("border-color");
		parser.registerName("active-border-color");
		parser.registerName("border-left-style");
		parser.registerName("border-left-width");
		parser.registerName("border-left-color");
		parser.registerName("border-right-style");
		parser.registerName("border-right-width");
		parser.registerName("border-right-color");
		parser.registerName("border-top-style");
		parser.registerName("border-top-width");
		parser.registerName("border-top-color");
		parser.registerName("border-bottom-style");
		parser.registerName("border-bottom-width");
		parser.registerName("border-bottom-color");

		parser.registerName("margin");			// 相对填充物的距离
		parser.registerName("margin-left");
		parser.registerName("margin-top");
		parser.registerName("margin-right");
		parser.registerName("margin-bottom");

		parser.registerName("width");
		parser.registerName("height");
		parser.registerName("line-height");

		parser.registerName("position");
		parser.registerName("left");
		parser.registerName("top");
		parser.registerName("right");
		parser.registerName("bottom");

		parser.registerName("visibility");
		// Read by parseDisplay into the inline field; there is no field named display.
		parser.registerName("display");
	}

	/**
	 * Overwrites this style from itself, with each 99999 in itself replaced by a fixed default.
	 * When forced is false, align, layout, background, priority, list style, width and height
	 * ignore itself and take fixed defaults, with priority 100 rather than the 200 of
	 * setDefaultValues. Color, font, padding, border, margin, position and the two flags still
	 * come from itself. id is never copied, and a null itself leaves this style unchanged.
	 */
	public void copy(Style itself, boolean forced) {
		if (itself != null) {
			color = inherit(itself.color, 0xff000000);
			visited_color = inherit(itself.visited_color, 0xff888888);
			active_color = inherit(itself.active_color, 0xff0000ff);
			hover_color = inherit(itself.hover_color, 0xff00ff00);

			if (forced) {
				align = inherit(itself.align, 8111);
				vertical_align = inherit(itself.vertical_align, 8108);
				layout = inherit(itself.layout, 8203);

				background_color = inherit(itself.background_color, 0x00000000);
				// Image strings and priority are taken as they are, null included, with no
				// fallback.
				background_image = itself.background_image;
				default_image = itself.default_image;
				active_background_image = itself.active_background_image;
				priority = itself.priority;
				background_repeat = inherit(itself.background_repeat, 8104);
			} else {
				align = 8111;
				vertical_align = 8108;
				layout = 8203;
				background_color = 0x00000000;
				background_image = null;
				default_image = null;
				active_background_image = null;
				priority = 100;
				background_repeat = 8104;
			}

			text_align = inherit(itself.text_align, 8111);
			text_decoration = inherit(itself.text_decoration, 8115);
			font_family = inherit(itself.font_family, 8123);
			font_style = inherit(itself.font_style, 0);
			font_size = inherit(itself.font_size, 18);

			if (forced) {
				list_style_type = inherit(itself.list_style_type, 8143);
				list_style_image = itself.list_style_image;
			} else {
				list_style_type = 8143;
				list_style_image = null;
			}

			padding	= inherit(itself.padding, 0x0000000);
			padding_left = inherit(itself.padding_left, 0x0000000);
			padding_top = inherit(itself.padding_top, 0x0000000);
			padding_right = inherit(itself.padding_right, 0x0000000);
			padding_bottom = inherit(itself.padding_bottom, 0x0000000);

			border_style = inherit(itself.border_style, 8151);
			border_width = inherit(itself.border_width, 0x00000000);
			border_color = inherit(itself.border_color, 0xff888888);
			active_border_color = inherit(itself.active_border_color, 0xff0000ff);
			border_left_style = inherit(itself.border_left_style, 8151);
			border_left_width = inherit(itself.border_left_width, 0x00000000);
			border_left_color = inherit(itself.border_left_color, 0xff888888);
			border_right_style = inherit(itself.border_right_style, 8151);
			border_right_width = inherit(itself.border_right_width, 0x00000000);
			border_right_color = inherit(itself.border_right_color, 0xff888888);
			border_top_style = inherit(itself.border_top_style, 8151);
			border_top_width = inherit(itself.border_top_width, 0x00000000);
			border_top_color = inherit(itself.border_top_color, 0xff888888);
			border_bottom_style = inherit(itself.border_bottom_style, 8151);
			border_bottom_width = inherit(itself.border_bottom_width, 0x00000000);
			border_bottom_color = inherit(itself.border_bottom_color, 0xff888888);

			margin = inherit(itself.margin, 0x00000000);
			margin_left = inherit(itself.margin_left, 0x00000000);
			margin_top = inherit(itself.margin_top, 0x00000000);
			margin_right = inherit(itself.margin_right, 0x00000000);
			margin_bottom = inherit(itself.margin_bottom, 0x00000000);

			if (forced) {
				// Copied raw rather than through inherit, so 80001 (auto) passes through as it is.
				width = itself.width;
				height = itself.height;
			} else {
				width = 80001;
				height = 80001;
			}
			line_height = inherit(itself.line_height, -110);

			// Position, offsets and flags are copied raw, so a 99999 in itself stays 99999 here.
			position = itself.position;
			left = itself.left;
			top = itself.top;
			right = itself.right;
			bottom = itself.bottom;

			visibility = itself.visibility;
			inline = itself.inline;
		}		
	}
	
	/**
	 * Takes only the text values from parent: colors except hover_color, font and line height,
	 * each with a fixed fallback when the parent's value is 99999. parent must not be null. The
	 * flags move one way only: a hidden parent hides this style and an inline parent makes it
	 * inline, but never the reverse.
	 */
	public void copyParentStyle(Style parent){
		color = inherit(parent.color, 0xff000000);
		background_color = inherit(parent.background_color, 0x00000000);
		visited_color = inherit(parent.visited_color, 0xff888888);
		active_color = inherit(parent.active_color, 0xff0000ff);

		font_family = inherit(parent.font_family, 8123);
		font_style = inherit(parent.font_style, 0);
		font_size = inherit(parent.font_size, 18);
		line_height = inherit(parent.line_height, -110);

		if (parent.visibility == false) {
			visibility = false;
		}

		if (parent.inline) {
			inline = parent.inline;
		}
	}
	
	/**
	 * Builds this style from itself via copy(itself, true), then lets the text values fall back to
	 * parent's; for example itself.font_size 99999 with parent.font_size 24 gives 24. If both
	 * values are 99999 the field ends as 99999, whereas copy alone would give the default. A null
	 * itself leaves this unchanged, and a null parent gives just the copy.
	 */
	public void merge(Style itself, Style parent) {
		if (itself != null) {
			if (parent == null) {
				copy(itself, true);
				return;
			}
			
			// The copy fills every field first; the lines below replace only those that inherit
			// from the parent.
			copy(itself, true);

			color = inherit(itself.color, parent.color);
			background_color = inherit(itself.background_color, parent.background_color);
			visited_color = inherit(itself.visited_color, parent.visited_color);
			active_color = inherit(itself.active_color, parent.active_color);
			
			font_family = inherit(itself.font_family, parent.font_family);
			font_style = inherit(itself.font_style, parent.font_style);
			font_size = inherit(itself.font_size, parent.font_size);
			line_height = inherit(itself.line_height, parent.line_height);

			if (parent.visibility == false) {
				visibility = false;
			}

			if (parent.inline) {
				inline = parent.inline;
			}
		}
	}
	
	/**
	 * Overlays itself on this style field by field: a set value in itself replaces the current
	 * one, and an unset one keeps it. Here unset means 99999 for ints, null for strings, and 80001
	 * for width and height. Example: this.padding_left 4 with itself.padding_left 99999 keeps 4,
	 * while itself 10 gives 10. Unlike copy, position and offsets go through inherit here. itself
	 * must not be null, and id is not merged.
	 */
	public void merge(Style itself) {
		color = inherit(itself.color, color);
		visited_color = inherit(itself.visited_color, visited_color);
		active_color = inherit(itself.active_color, active_color);
		hover_color = inherit(itself.hover_color, hover_color);
		
		align = inherit(itself.align, align);
		vertical_align = inherit(itself.vertical_align, vertical_align);
		layout = inherit(itself.layout, layout);

		background_color = inherit(itself.background_color, background_color);
		if (itself.background_image != null) {
			background_image = itself.background_image;
		}
		if (itself.default_image != null) {
			default_image = itself.default_image;
		}
		if (itself.active_background_image != null) {
			active_background_image = itself.active_background_image;
		}

		priority = inherit(itself.priority, priority);
		background_repeat = inherit(itself.background_repeat, background_repeat);

		text_align = inherit(itself.text_align, text_align);
		text_decoration = inherit(itself.text_decoration, text_decoration);
		font_family = inherit(itself.font_family, font_family);
		font_style = inherit(itself.font_style, font_style);
		font_size = inherit(itself.font_size, font_size);

		list_style_type = inherit(itself.list_style_type, list_style_type);
		if (itself.list_style_image != null) {
			list_style_image = itself.list_style_image;
		}

		padding	= inherit(itself.padding, padding);
		padding_left = inherit(itself.padding_left, padding_left);
		padding_top = inherit(itself.padding_top, padding_top);
		padding_right = inherit(itself.padding_right, padding_right);
		padding_bottom = inherit(itself.padding_bottom, padding_bottom);

		border_style = inherit(itself.border_style, border_style);
		border_width = inherit(itself.border_width, border_width);
		border_color = inherit(itself.border_color, border_color);
		active_border_color = inherit(itself.active_border_color, active_border_color);
		border_left_style = inherit(itself.border_left_style, border_left_style);
		border_left_width = inherit(itself.border_left_width, border_left_width);
		border_left_color = inherit(itself.border_left_color, border_left_color);
		border_right_style = inherit(itself.border_right_style, border_right_style);
		border_right_width = inherit(itself.border_right_width, border_right_width);
		border_right_color = inherit(itself.border_right_color, border_right_color);
		border_top_style = inherit(itself.border_top_style, border_top_style);
		border_top_width = inherit(itself.border_top_width, border_top_width);
		border_top_color = inherit(itself.border_top_color, border_top_color);
		border_bottom_style = inherit(itself.border_bottom_style, border_bottom_style);
		border_bottom_width = inherit(itself.border_bottom_width, border_bottom_width);
		border_bottom_color = inherit(itself.border_bottom_color, border_bottom_color);

		margin = inherit(itself.margin, margin);
		margin_left = inherit(itself.margin_left, margin_left);
		margin_top = inherit(itself.margin_top, margin_top);
		margin_right = inherit(itself.margin_right, margin_right);
		margin_bottom = inherit(itself.margin_bottom, margin_bottom);

		// parseSize gives 80001 for absent or auto, so that value, not 99999, is the one that
		// keeps the current size.
		if (itself.width != 80001) {
			width = itself.width;
		}
		if (itself.height != 80001) {
			height = itself.height;
		}
		line_height = inherit(itself.line_height, line_height);

		position = inherit(itself.position, position);
		left = inherit(itself.left, left);
		top = inherit(itself.top, top);
		right = inherit(itself.right, right);
		bottom = inherit(itself.bottom, bottom);

		// Visibility can only be switched off here: a visible itself leaves an already hidden
		// style hidden.
		if (itself.visibility== false) {
			visibility = false;
		}

		if (itself.inline) {
			inline = itself.inline;
		}
	}
	
	// 99999 marks an unset value that falls back to the given one
	private int inherit(int newData, int parentData) {
		// Only 99999 counts as unset; 0, negative percentages and 80001 are all taken as real
		// values.
		return newData != 99999 ? newData : parentData;
	}
	
	/**
	 * Resets every field, id included, to the same fallbacks that copy uses, except that priority
	 * is 200 and position is the unset mark 99999. The three *_image_object fields are left as
	 * they are.
	 */
	public void setDefaultValues() {
		id = null;
		color = 0xff000000;// 默认颜色
		visited_color = 0xff888888;// 访问颜色
		active_color = 0xff0000ff;// 激活颜色
		hover_color	= 0xff00ff00;// 按下颜色
		align = 8111;	      // 居左、居右、居中显示
		vertical_align = 8108;// 垂直居上/居下/居中显示
		layout = 8203;
		background_color = 0x00000000;
		background_image = null;
		default_image = null;
		active_background_image = null;
		priority = 200;
		background_repeat = 8104;
		text_align = 8111;
		text_decoration = 8115; // 文字修饰
		font_family = 8123;
		font_style = 0;
		font_size = 18;
		list_style_type = 8143;
		list_style_image = null;
		padding	= 0x0000000;// 相对自己内容填充的距离
		padding_left = 0x0000000;
		padding_top = 0x0000000;
		padding_right = 0x0000000;
		padding_bottom = 0x0000000;
		border_style = 8151;
		border_width = 0x00000000;
		border_color = 0xff888888;
		active_border_color = 0xff0000ff;
		border_left_style = 8151;
		border_left_width = 0x00000000;
		border_left_color = 0xff888888;
		border_right_style = 8151;
		border_right_width = 0x00000000;
		border_right_color = 0xff888888;
		border_top_style = 8151;
		border_top_width = 0x00000000;
		border_top_color = 0xff888888;
		border_bottom_style = 8151;
		border_bottom_width = 0x00000000;
		border_bottom_color = 0xff888888;
		margin = 0x00000000;	//	相对填充物的距离
		margin_left = 0x00000000;
		margin_top = 0x00000000;
		margin_right = 0x00000000;
		margin_bottom = 0x00000000;
		padding = 0;
		width = 80001;
		height = 80001;
		line_height = -110;

		position = 99999;
		left = 0;
		top	= 0;
		right = 0;
		bottom = 0;

		visibility = true;
		inline = false;
	}
	
	/**
	 * Fills every field from the current element's attributes, reading each shared-parser index in
	 * the order set by init(AttrParser). Most helpers turn a null value into 99999 so that later
	 * merges can fall back. resetValues() is called once the last index has been read, before
	 * another element uses the shared parser.
	 */
	public void parse(KXmlParser kParser) {
		int index = 0;
		mParser.initValues(kParser);
		id = mParser.getValue(index++);
		color = parseColor(mParser.getValue(index++));
		visited_color = parseColor(mParser.getValue(index++));
		active_color = parseColor(mParser.getValue(index++));
		hover_color = parseColor(mParser.getValue(index++));
		align = parseAlign(mParser.getValue(index++));
		vertical_align = parseVerticalAlign(mParser.getValue(index++));
		layout = parseLayout(mParser.getValue(index++));
		background_color = parseColor(mParser.getValue(index++));
		// Only the size keywords map to a resource path; any other word gives null, which merge
		// then ignores.
		default_image = parseDefaultImage(mParser.getValue(index++));
		background_image = mParser.getValue(index++);
		active_background_image = mParser.getValue(index++);
		priority = parsePriority(mParser.getValue(index++));
		background_repeat = parseBackgroundRepeat(mParser.getValue(index++));
		text_align = parseAlign(mParser.getValue(index++));
		text_decoration = parseTextDecoration(mParser.getValue(index++));
		font_family = parseFontFamily(mParser.getValue(index++));
		font_style = parseFontStyle(mParser.getValue(index++));
		font_size = parseFontSize(mParser.getValue(index++));
		list_style_type = parseListStyleType(mParser.getValue(index++));
		list_style_image = mParser.getValue(index++);
		padding	= parseInt(mParser.getValue(index++));
		// The four side attributes are read only when the padding shorthand is absent or invalid
		// (99999). Otherwise index is moved past them, so the shorthand wins: padding='6' gives 6
		// on every side even if padding-left='2' is present.
		if (padding == 99999) {
			padding_left = parseInt(mParser.getValue(index++));
			padding_top = parseInt(mParser.getValue(index++));
			padding_right = parseInt(mParser.getValue(index++));
			padding_bottom = parseInt(mParser.getValue(index++));
		} else {
			padding_left = padding;
			padding_top = padding;
			padding_right = padding;
			padding_bottom = padding;
			index += 4;
		}
		border_style = parseBorderStyle(mParser.getValue(index++));
		border_width = parseBorderWidth(mParser.getValue(index++));
		border_color = parseColor(mParser.getValue(index++));
		active_border_color = parseColor(mParser.getValue(index++));
		// 'none' or any unknown border style gives 8151, which forces the shared width to 0 before
		// the sides below can copy it.
		if (border_style == 8151) {
			border_width = 0;
		}
		border_left_style = parseBorderStyle(mParser.getValue(index++));
		border_left_width = parseBorderWidth(mParser.getValue(index++));
		border_left_color = parseColor(mParser.getValue(index++));
		border_right_style = parseBorderStyle(mParser.getValue(index++));
		border_right_width = parseBorderWidth(mParser.getValue(index++));
		border_right_color = parseColor(mParser.getValue(index++));
		border_top_style = parseBorderStyle(mParser.getValue(index++));
		border_top_width = parseBorderWidth(mParser.getValue(index++));
		border_top_color = parseColor(mParser.getValue(index++));
		border_bottom_style = parseBorderStyle(mParser.getValue(index++));
		border_bottom_width = parseBorderWidth(mParser.getValue(index++));
		border_bottom_color = parseColor(mParser.getValue(index++));
		// A side with no width of its own takes the shared border width when that width is set;
		// border-width='thick' with no border-left-width gives left 4. Side styles and colors get
		// no such fallback.
		if (border_left_width == 99999 && border_width != 99999) {
			border_left_width = border_width;
		}
		if (border_right_width == 99999 && border_width != 99999) {
			border_right_width = border_width;
		}
		if (border_top_width == 99999 && border_width != 99999) {
			border_top_width = border_width;
		}
		if (border_bottom_width == 99999 && border_width != 99999) {
			border_bottom_width = border_width;
		}
		// Same shorthand rule as padding: a set margin skips the four side values.
		margin = parseInt(mParser.getValue(index++));
		if (margin == 99999) {
			margin_left = parseInt(mParser.getValue(index++));
			margin_top = parseInt(mParser.getValue(index++));
			margin_right = parseInt(mParser.getValue(index++));
			margin_bottom = parseInt(mParser.getValue(index++));
		} else {
			margin_left = margin;
			margin_top = margin;
			margin_right = margin;
			margin_bottom = margin;
			index += 4;
		}
		// Absent or 'auto' gives 80001, and '%50' gives -50.
		width = parseSize(mParser.getValue(index++));
		height = parseSize(mParser.getValue(index++));
		line_height = parseInt(mParser.getValue(index++));

		// parsePosition returns 99999 for every input.
		position = parsePosition(mParser.getValue(index++));
		left = parseInt(mParser.getValue(index++));
		top = parseInt(mParser.getValue(index++));
		right = parseInt(mParser.getValue(index++));
		bottom = parseInt(mParser.getValue(index++));

		// Absent gives true, so a style without the attribute stays visible.
		visibility = parseVisibility(mParser.getValue(index++));
		inline = parseDisplay(mParser.getValue(index++));

		// Called after the last index is read, so the shared parser is reset before the next
		// element.
		mParser.resetValues();
	}
	
	// "%n" yields -n (percentage), "auto" or null yields 80001
	private int parseSize(String data) {
		int value = 80001;
		if (data == null) {
			return value;
		}
		try {
			if (data.startsWith("%")){
				value = Integer.parseInt(data.substring(1));
				value = -value;
			} else if (data.equals("auto")) {
				value = 80001;
			} else {
				value = Integer.parseInt(data);
			}
		} catch (Exception e) {

		}
		return value;
	}
	
	/**
	 * Same '%n' to -n rule as parseSize, but null, text starting with '-' and unparsable text all
	 * give 99999. Examples: '12' gives 12, '%30' gives -30, '-4' gives 99999.
	 */
	private int parseInt(String data) {
		int value = 99999;
		if (data != null) {
			try {
				if (data.startsWith("%")){
					value = Integer.parseInt(data.substring(1));
					value = -value;
				} else if (data.startsWith("-")) {
					value = 99999; // 负数全部转换成cuttent default
				} else {
					value = Integer.parseInt(data);
				}
			} catch (Exception exp) {
				value = 99999;
			}
		}
		return value;
	}
	
	/**
	 * 'low', 'medium' and 'high' give 100, 200 and 300; null and unknown words also give 200,
	 * never 99999, so merge always takes a parsed priority.
	 */
	private int parsePriority(String value) {
		int priority = 200;
		if (value != null) {
			if (value.equals("high")) {
				priority = 300;
			} else if (value.equals("medium")) {
				priority = 200;
			} else if (value.equals("low")) {
				priority = 100;
			}
		}
		return priority; 
	}
	
	private int parsePosition(String data) {
		int value = 99999;
		if (data == null) {
			return value;
		}
		return value;
	}
	
	/**
	 * Null gives 99999 (unset); any word not listed gives 8151, the same code as 'none'.
	 */
	private int parseBorderStyle(String data) {
		int value = 99999;
		if (data == null) {
			return value;
		}
		if (data.equals("none")) {
			value = 8151;
		} else if (data.equals("solid")) {
			value = 8153;
		} else if (data.equals("round")) {
			value = 8154;
		} else if (data.equals("shadow")) {
			value = 8155;
		} else if (data.equals("round-shadow")) {
			value = 8156;
		} else if (data.equals("hidden")) {
			value = 8152;
		} else {
			value = 8151;
		}
		return value;
	}
	
	/**
	 * The keywords map to 1, 2 and 4, and other text is parsed as a plain integer. So '%5' or
	 * 'abc' throws and leaves the initial 1. Only null yields 99999.
	 */
	private int parseBorderWidth(String data) {
		int value = 1;
		try {
			if (data == null) {
				return 99999;
			}
			if (data.equals("thin")) {
				value = 1;
			} else if (data.equals("medium")) {
				value = 2;
			} else if (data.equals("thick")) {
				value = 4;
			} else {
				value = Integer.parseInt(data);
			}
		} catch (Exception e) {

		}
		return value;
	}
	
	/**
	 * Only 'hidden' gives false; null and every other word give true.
	 */
	private boolean parseVisibility(String data) {
		boolean value = true;
		if (data != null) {
			if (data.equals("hidden")) {
				value = false;
			} else if (data.equals("visible")) {
				value = true;
			}
		}
		return value;
	}
	
	/**
	 * Matching ignores case, so 'INLINE' counts. Null and other words give false rather than an
	 * unset mark.
	 */
	private boolean parseDisplay(String data) {
		boolean value = false;
		if (data != null) {
			if (data.toLowerCase().equals("inline")) {
				value = true;
			}
		}
		return value;
	}
	
	private String parseDefaultImage(String data) {
		String value = null;
		if (data != null) {
			if (data.equals("tiny")) {
				value = "res://imageload/default5050.png";
			} else if (data.equals("small")) {
				value = "res://imageload/default100100.png";
			} else if (data.equals("medium")) {
				value = "res://imageload/default120120.png";
			} else if (data.equals("large")) {
				value = "res://imageload/default150150.png";
			} else if (data.equals("huge")) {
				value = "res://imageload/default300300.png";
			}
		}
		return value;
	}
	
	/**
	 * Null gives 99999 (unset). "transparent" gives 0, and any other word gives 0xff000000. After
	 * '#' the hex digits are taken as they are: "#ff336699" gives 0xff336699, while six digits
	 * such as "#336699" are opaque, 0xff336699. Bad hex gives 0xff000000.
	 */
	private int parseColor(String data) {
		int color = 99999;
		try {
			if (data == null) {
				return 99999;
			}
			// Lower-casing lets 'TRANSPARENT' and '#FF0000' match.
			String lowData = data.toLowerCase();
			if (!lowData.startsWith("#")) {
				if (lowData.equals("transparent")) {
					color = 0x00000000;
				} else {
					color = 0xff000000;
				}
			} else if (lowData.startsWith("#")) {
				color = 0xff000000;
				try {
					// Parsing as a long lets eight hex digits such as 'ff336699' go past int
					// range; the cast then keeps the low 32 bits.
					color = (int)Long.parseLong(lowData.substring(1), 16);
					// A length of 7 is '#' plus six digits, which have no alpha byte of their own.
					if (lowData.length() == 7) {
						color |= 0xff000000;
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception exp) {

		}
		return color;
	}
	
	/**
	 * Any word other than the two axes gives 8103, so 8104, the default used elsewhere, comes only
	 * from setDefaultValues or copy.
	 */
	private int parseBackgroundRepeat(String data) {
		int value = 99999;
		if (data == null) {
			return value;
		}
		if (data.equals("repeat-x")) {
			value = 8101;
		} else if (data.equals("repeat-y")) {
			value = 8102;
		} else {
			value = 8103;
		}
		return value;
	}
	
	/**
	 * Used for both align and text_align. Null gives 99999, and unknown words give 8111, the same
	 * as 'left'.
	 */
	private int parseAlign(String data) {
		int value = 8111;
		if (data == null) {
			return 99999;
		}
		if (data.equals("left")) {
			value = 8111;
		} else if (data.equals("center")) {
			value = 8113;
		} else if (data.equals("right")) {
			value = 8112;
		}
		return value;
	}

	/**
	 * 'center' gives 8113, the same code parseAlign uses for horizontal center; unknown words give
	 * 8108, the same as 'top'.
	 */
	private int parseVerticalAlign(String data) {
		int align = 8108;
		if (data == null) {
			return 99999;
		}
		if (data.equals("top")) {
			align = 8108;
		} else if (data.equals("center")) {
			align = 8113;
		} else if (data.equals("bottom")) {
			align = 8109;
		}
		return align;
	}
	
	/**
	 * Unknown words give 8203, the same code as 'box-y' and the default used in copy.
	 */
	private int parseLayout(String data) {
		int layout = 8203;
		if (data == null) {
			return 99999;
		}
		if (data.equals("grid")) {
			layout = 8204;
		} else if (data.equals("nature")) {
			layout = 8205;
		} else if (data.equals("flow")) {
			layout = 8206;
		} else if (data.equals("absolute")) {
			layout = 8201;
		} else if (data.equals("box-x")) {
			layout = 8202;
		} else if (data.equals("box-y")) {
			layout = 8203;
		}
		return layout;
	}
	
	/**
	 * Null gives 99999; unknown words give 8115, the same as 'none'.
	 */
	private int parseTextDecoration(String data) {
		int value = 99999;
		if (data == null) {
			return value;
		}
		if (data.equals("none")) {
			value = 8115;
		} else if (data.equals("underline")) {
			value = 8116;
		} else if (data.equals("overline")) {
			value = 8117;
		} else if (data.equals("line-through")) {
			value = 8118;
		} else if (data.equals("blink")) {
			value = 8119;
		} else {
			value = 8115;
		}
		return value;
	}
	
	/**
	 * Any name other than the two generic families gives 8123, the default used elsewhere.
	 */
	private int parseFontFamily(String data) {
		int value = 99999;
		if (data == null) {
			return value;
		}
		if (data.equals("sans-serif")) {
			value = 8121;
		} else if (data.equals("serif")) {
			value = 8122;
		} else {
			value = 8123;
		} 
		return value;
	}
	
	/**
	 * A single value per style, so bold and italic cannot be combined; unknown words give 0, the
	 * same as 'normal'.
	 */
	private int parseFontStyle(String data) {
		int value = 0;
		if (data == null) {
			return 99999;
		}
		if (data.equals("normal")) {
			value = 0;
		} else if (data.equals("bold")) {
			value = 1;
		} else if (data.equals("italic")) {
			value = 2;
		}
		return value;
	}
	
	/**
	 * The keywords go through Settings.mapFontSize, while numbers go through parseSize unmapped,
	 * so '22' stays 22. 'auto' or unparsable text yields 80001 from parseSize and becomes 0. A
	 * percentage is a share of the screen width: '%5' with a width of 480 gives
	 * 5*480*1000/100/1000 = 24.
	 */
	private int parseFontSize(String data) {
		int value = 99999;
		if (data == null) {
			return 99999;
		}
		if (data.equals("small")) {
			value = mapFontSize(15);
		} else if (data.equals("normal")) {
			value = mapFontSize(18);
		} else if (data.equals("large")) {
			value = mapFontSize(25);
		}	else if (data.equals("huge")) {
			value = mapFontSize(40);
		} else {
			try {
				value = parseSize(data);
				if(value == 80001){
					value = 0;
				}
				// percentage of the screen width
				if (value < 0) {
					int screenWidth = Settings.getScreenWidth();
					value = -value;
					// The *1000 and /1000 cancel, so this is n*width/100 in integer math; the
					// product n*width*1000 must stay within int range, or the result wraps.
					value = (((value * screenWidth * 1000) / 100) / 1000);
				}
			} catch (Exception e) {
				value = 0;
			}
		}
		return value;
	}
	
	private int mapFontSize(int fontSize) {
		return Settings.mapFontSize(fontSize);
	}

	/**
	 * Null gives 99999; unknown words give 8143, the same as 'square'.
	 */
	private int parseListStyleType(String data) {
		int typeId = 8143;
		if (data == null) {
			return 99999;
		}
		if (data.equals("disc")) {
			typeId = 8141;
		}else if (data.equals("circle")) {
			typeId = 8142;
		}else if (data.equals("square")) {
			typeId = 8143;
		}else if (data.equals("decimal")) {
			typeId = 8144;
		}else if (data.equals("lower-alpha")) {
			typeId = 8145;
		}else if (data.equals("upper-alpha")) {
			typeId = 8146;
		} 
		return typeId;
	}
	
	private int validateMarginPadding(int value) {
		if (value < 0) {
			value = 99999;
		}
		return value;
	}
}
