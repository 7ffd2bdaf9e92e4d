/*
 * A Server header built from a list of product tokens. encodeBody joins the tokens with slashes,
 * so "Srv" and "1.0" give "Srv/1.0".
 */
package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.ServerHeader;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ServerHeaderImpl 
            extends RTSPHeader 
            implements ServerHeader {
            
	private static final long serialVersionUID = -9182345548277775932L;
	private List<String> m_productTokens;
	
	public ServerHeaderImpl() {
		super("Server");
		m_productTokens = new LinkedList<String>();
	}

	@Override
	public ListIterator<String> getProduct() {
		// The iterator runs over the live list, so calling its add or remove changes this header.
		return m_productTokens.listIterator();
	}

	@Override
	public void setProduct(List<String> product) throws ParseException {
		if (product == null)
			throw new NullPointerException(
					"ServerHeaderImpl::setProduct: null product");
		// Keeps the caller's list itself, so later addProductToken calls and outside changes to
		// that list affect one another.
		m_productTokens = product;
	}

	public void addProductToken(String token) {
		m_productTokens.add(token);
	}

	@Override
	protected String encodeBody() {
		// An empty token list yields an empty body.
		StringBuilder tokens = new StringBuilder();
		ListIterator<String> it = m_productTokens.listIterator();
		while (it.hasNext()) {
			tokens.append(it.next());
			if (it.hasNext())
				tokens.append('/');
			else
				break;
		}
		return tokens.toString();
	}
}
