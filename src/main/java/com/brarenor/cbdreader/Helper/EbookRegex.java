/*
 * Holds regular expressions, each paired with the Pattern flags to compile it with, for rewriting
 * a book's CSS and HTML. They strip comments and whitespace, pick out allowed style fragments,
 * parse margin values and units, and match style attributes, images, anchors, SVG and script
 * elements. The enum only stores the source string and the flags.
 */
package com.brarenor.cbdreader.Helper;

import java.util.regex.Pattern;

public enum EbookRegex {

	SINGLE_COMMENTS("^\\s*//.*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE),
	/**
	 * Without Pattern.DOTALL the dot stops at line ends, so this, SVG_TAG and SCRIPT_TAG only
	 * match spans within one line.
	 */
	BLOCK_COMMENTS("/\\*.*?\\*/", Pattern.CASE_INSENSITIVE),
	BODY("body\\s*\\{[^\\}]*\\}", Pattern.CASE_INSENSITIVE),
	IMPORTS("\\s*\\@[^\\}]+\\}", Pattern.CASE_INSENSITIVE),
	VERY_FIRST_RULE("^\\s*([\\.#a-zA-Z])", Pattern.CASE_INSENSITIVE),
	WHITESPACE_AFTER_RULE("\\}\\s*", Pattern.CASE_INSENSITIVE),
	WHITESPACE_BEFORE_RULE("\\{\\s*", Pattern.CASE_INSENSITIVE),
	WHITESPACE_AFTER_ATTR_VALUE("\\;\\s*", Pattern.CASE_INSENSITIVE),
	BETWEEN_RULES("\\}\\s*([\\.#a-zA-Z])", Pattern.CASE_INSENSITIVE),
	MULTIPLE_RULES(",\\s*([\\.#a-zA-Z])", Pattern.CASE_INSENSITIVE),
	NEWLINE("\n", Pattern.CASE_INSENSITIVE),
	/**
	 * text-align matches only with right or center. text-indent needs a digit with no minus sign
	 * before it, so "text-indent: 2em" matches but "text-indent: -2em" does not.
	 */
	ALLOWED_EBOOK_STYLES("(\\{|\\}|#cbd--part|font-weight|font-style|margin|text-align.*(right|center)|text-indent[^\\-]*\\d)", Pattern.CASE_INSENSITIVE),

	MARGIN_TWO_VALUE("margin\\s*:\\s*-?[0-9.]+\\D*(\\s+-?[0-9.]+\\D*)?\\s*;\\s*$", Pattern.CASE_INSENSITIVE),
	MARGIN_ONE_VALUE("^.*:\\s*(-?[0-9.]+)\\D*.*$", Pattern.CASE_INSENSITIVE),
	/**
	 * On "margin: 12px;" MARGIN_ONE_VALUE captures "12" and this captures "px;", which PX, PT and
	 * PERCENT then test by prefix.
	 */
	MARGIN_ONE_UNIT("^.*:\\s*-?[0-9.]+(\\S+).*$", Pattern.CASE_INSENSITIVE),
	PX("^px", Pattern.CASE_INSENSITIVE),
	PT("^pt", Pattern.CASE_INSENSITIVE),
	PERCENT("^%", Pattern.CASE_INSENSITIVE),
	ATTR_VALUE_REPLACE(":.*$", Pattern.CASE_INSENSITIVE),

	MARGIN_FOUR_VALUE("margin\\s*:\\s*-?[0-9.]+\\D+-?[0-9.]+\\D+-?[0-9.]+(\\D+-?[0-9.]+)?\\D*;\\s*$", Pattern.CASE_INSENSITIVE),
	/**
	 * For "margin: 1px 2px 3px;" the group captures the third number, "3".
	 */
	MARGIN_THREE_VALUE("^.*:\\s*-?[0-9.]+\\D+-?[0-9.]+\\D+(-?[0-9.]+)\\D*.*$", Pattern.CASE_INSENSITIVE),
	MARGIN_THREE_UNIT("^.*:\\s*-?[0-9.]+\\D+-?[0-9.]+\\D+-?[0-9.]+(\\S+).*$", Pattern.CASE_INSENSITIVE),	

	MARGIN_TOP_BOTTOM("margin-(top|bottom)", Pattern.CASE_INSENSITIVE),
	MARGIN("margin", Pattern.CASE_INSENSITIVE),
	CBD_PART("#cbd--part", Pattern.CASE_INSENSITIVE),
	TEXT_INDENT("text-indent", Pattern.CASE_INSENSITIVE),
	CBD_PART_RULE("#cbd--part [^\\{]*?\\{\\}", Pattern.CASE_INSENSITIVE),
	STYLE_TAG_SINGLE_QUOTE("style='[^']*'", Pattern.CASE_INSENSITIVE),
	STYLE_TAG_DOUBLE_QUOTE("style=\\\"[^\\\"]*\\\"", Pattern.CASE_INSENSITIVE),
	IMAGE_TAG_CBD_COVER("(<img[^>]*cbd--cover-image[^>]*/>)", Pattern.CASE_INSENSITIVE),
	
	RETURN("\r", Pattern.CASE_INSENSITIVE),

	SVG_TAG("<svg[^>]*>.*?</svg>", Pattern.CASE_INSENSITIVE),
	SCRIPT_TAG("<script[^>]*>.*?</script>", Pattern.CASE_INSENSITIVE),

	ANCHOR_TAG("(<a[^>]*)/>", Pattern.CASE_INSENSITIVE),
	ANCHOR_OPENING_TAG("<a ", Pattern.CASE_INSENSITIVE),
	ANCHOR_CLOSING_TAG("/a>", Pattern.CASE_INSENSITIVE),
	JAVASCRIPT_HREF("href=\\\"javascript:;\\\"", Pattern.CASE_INSENSITIVE),
	INTERNAL_CBD_CUSTOM_ATTR_ANCHOR("cbdreaderlink", Pattern.CASE_INSENSITIVE),

	IMAGE_TAG("<img[^>]+>", Pattern.CASE_INSENSITIVE);

	private String ebookRegex;
	private Integer patternFlag;

	EbookRegex(String ebookRegex, Integer patternFlag){
		this.ebookRegex = ebookRegex;
		this.patternFlag = patternFlag;
	}

	public String getEbookRegex(){
		return ebookRegex;
	}

	public Integer getPatternFlag(){
		return patternFlag;
	}

}
