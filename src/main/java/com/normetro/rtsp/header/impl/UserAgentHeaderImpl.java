/*
 * A User-Agent header built from product tokens. encodeBody joins the tokens with slashes, so
 * "Client" and "2.0" give "Client/2.0", and no tokens give an empty body.
 */
package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.UserAgentHeader;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class UserAgentHeaderImpl extends RTSPHeader implements
        UserAgentHeader {

    private List<String> m_productTokens;

    public UserAgentHeaderImpl() {
        super("User-Agent");
        m_productTokens = new LinkedList<String>();
    }

    @Override
    public ListIterator<String> getProduct() {
        // Returns null rather than an empty iterator when there are no tokens, so callers must
        // check for null.
        if (m_productTokens == null || m_productTokens.isEmpty()) {
            return null;
        } else {
            return m_productTokens.listIterator();
        }
    }

    @Override
    public void setProduct(List<String> product) throws ParseException {
        // Null is refused because encodeBody and addProductToken use the list without a null
        // check.
        if (product == null) {
            throw new NullPointerException(
                    "ServerHeaderImpl::setProduct: null product");
        }
        // Stores the caller's list itself. addProductToken then adds to that same list, which must
        // accept additions.
        this.m_productTokens = product;
    }

    public void addProductToken(String token) {
        this.m_productTokens.add(token);
    }

    @Override
    protected String encodeBody() {
        StringBuilder tokens = new StringBuilder();
        ListIterator<String> it = m_productTokens.listIterator();
        while (it.hasNext()) {
            tokens.append(it.next());
            if (it.hasNext()) {
                tokens.append('/');
            } else {
                break;
            }
        }
        return tokens.toString();
    }

}
