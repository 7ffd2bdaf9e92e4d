/*
 * User-Agent header whose product tokens are read through a list iterator and replaced as a whole
 * list by setProduct, which may throw ParseException.
 */
package com.normetro.rtsp.header;

import java.text.ParseException;
import java.util.List;
import java.util.ListIterator;

public interface UserAgentHeader extends Header
{
    public ListIterator<String> getProduct();
    public void setProduct(List<String> product) throws ParseException;
}
