/*
 * Holds one stream entry: a visibility flag, title, subtitle and optional link, all set by the
 * constructor; the flag has no getter and is reachable only from subclasses and this package.
 */
package com.priveria.radiouk.support;

import java.net.URL;

public class StreamItem {

    protected boolean visible = false;
    protected String title;
    protected String subtitle;
    protected URL link = null;

    public StreamItem(boolean visible,String title,String subtitle,URL link)
    {
        this.visible = visible;
        this.title = title;
        this.subtitle = subtitle;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public URL getLink() {
        return link;
    }
}
