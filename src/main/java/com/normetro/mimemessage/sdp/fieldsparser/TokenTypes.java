package com.normetro.mimemessage.sdp.fieldsparser;

/** Class containing token and field identifiers.
 */
public interface TokenTypes {
    int START = 0x800;
    int END = 0x1000;

    int FIELD_VERSION = START + 3;
    int FIELD_ORIGIN = START + 4;
    int FIELD_SESSION_NAME = START + 5;
    int FIELD_ATTRIBUTE = START + 6;
    int FIELD_TIME = START + 7;
    int FIELD_MEDIA = START + 8;
    int FIELD_INFORMATION = START + 9;
    int FIELD_CONNECTION = START + 10;
    int FIELD_BANDWIDTH = START + 11;
    int FIELD_KEY = START + 12;

    int ALPHA = END + 3;
    int DIGIT = END + 2;
    int ID = END - 1;
    int WHITESPACE = END + 1;

    int BACKSLASH = (int) '\\';
    int QUOTE = (int) '\'';
    int AT = (int) '@';
    int SP = (int) ' ';
    int HT = (int) '\t';
    int COLON = (int) ':';
    int STAR = (int) '*';
    int DOLLAR = (int) '$';
    int PLUS = (int) '+';
    int POUND = (int) '#';
    int MINUS = (int) '-';
    int DOUBLEQUOTE = (int) '\"';
    int TILDE = (int) '~';
    int BACK_QUOTE = (int) '`';
    int NULL = (int) '\u0000';
    int EQUALS = (int) '=';
    int SEMICOLON = (int) ';';
    int SLASH = (int) '/';
    int L_SQUARE_BRACKET = (int) '[';
    int R_SQUARE_BRACKET = (int) ']';
    int R_CURLY = (int) '}';
    int L_CURLY = (int) '{';
    int HAT = (int) '^';
    int BAR = (int) '|';
    int DOT = (int) '.';
    int EXCLAMATION = (int) '!';
    int LPAREN = (int) '(';
    int RPAREN = (int) ')';
    int GREATER_THAN = (int) '>';
    int LESS_THAN = (int) '<';
    int PERCENT = (int) '%';
    int QUESTION = (int) '?';
    int AND = (int) '&';
    int UNDERSCORE = (int) '_';
}
