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

    int BACKSLASH = '\\';
    int QUOTE = '\'';
    int AT = '@';
    int SP = ' ';
    int HT = '\t';
    int COLON = ':';
    int STAR = '*';
    int DOLLAR = '$';
    int PLUS = '+';
    int POUND = '#';
    int MINUS = '-';
    int DOUBLEQUOTE = '\"';
    int TILDE = '~';
    int BACK_QUOTE = '`';
    int NULL = '\u0000';
    int EQUALS = '=';
    int SEMICOLON = ';';
    int SLASH = '/';
    int L_SQUARE_BRACKET = '[';
    int R_SQUARE_BRACKET = ']';
    int R_CURLY = '}';
    int L_CURLY = '{';
    int HAT = '^';
    int BAR = '|';
    int DOT = '.';
    int EXCLAMATION = '!';
    int LPAREN = '(';
    int RPAREN = ')';
    int GREATER_THAN = '>';
    int LESS_THAN = '<';
    int PERCENT = '%';
    int QUESTION = '?';
    int AND = '&';
    int UNDERSCORE = '_';
}
