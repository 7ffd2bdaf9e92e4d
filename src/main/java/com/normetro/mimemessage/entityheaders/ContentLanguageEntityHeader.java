/*
 * Entity header carrying a single Locale set by setContentLanguage, under NAME, which
 * ContentLanguageEntityHeaderList also uses as the name of the whole header.
 */
package com.normetro.mimemessage.entityheaders;

import java.util.Locale;

/**
 * One language tag of a Content-Language header.
 */
public class ContentLanguageEntityHeader extends EntityHeader {

    public static final String NAME = "Content-Language";

    private Locale m_locale;

    public ContentLanguageEntityHeader() {
        super(NAME);
    }

    public void setContentLanguage(final Locale locale) {
        this.m_locale = locale;
    }
}
