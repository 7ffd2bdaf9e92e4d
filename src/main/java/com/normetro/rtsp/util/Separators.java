/*
 * Named delimiter strings for protocol text, so callers use a constant instead of a literal. Every
 * one is a single character except NEWLINE.
 */
package com.normetro.rtsp.util;

public class Separators {
    public static final String COLON = ":";
    public static final String QUESTION = "?";
    public static final String AMPERSAND = "&";
    public static final String SEMICOLON = ";";
    public static final String PLUS = "+";
    public static final String EQUALS = "=";
    public static final String AT = "@";
    public static final String POUND = "#";
    /**
     * This is two characters, a carriage return then a line feed, and the header parser stops at
     * the '\r' that starts it.
     */
    public static final String NEWLINE = "\r\n";
    public static final String STAR = "*";
    public static final String SLASH = "/";
    public static final String COMMA = ",";
    public static final String DOUBLE_QUOTE = "\"";
    public static final String DOT = ".";
    public static final String LESS_THAN = "<";
    public static final String GREATER_THAN = ">";
    public static final String SP = " ";
    public static final String LPAREN = "(";
    public static final String RPAREN = ")";
    public static final String DASH = "-";
}
