package com.normetro.rtsp.header.impl;

/**
 * A header holding one option tag, such as "play.basic".
 */
public class OptionTagImpl extends RTSPHeader {

    private String m_optionTag;

    public OptionTagImpl(String name) {
        super(name);
    }

    public void setOptionTag(String optionTag) {
        m_optionTag = optionTag;
    }

    @Override
    protected String encodeBody() {
        return m_optionTag;
    }
}
