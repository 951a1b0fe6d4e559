/*
 * Menu entry holding a label, icon resource, position and section; LeftMenuAdapter groups entries
 * by section id and uses the section caption as the header.
 */
package com.jalvanex.abelib.adapter;

 public class SampleItem {

    public String tag;
    public int iconRes;
    public int position;
    
    public boolean canBeBlockIfUserNotAuthent;

    public static class SampleSection {

        public String caption;
        public int id;

        public SampleSection(int id, String caption) {
            this.caption = caption;
            this.id = id;
        }
    }

    public SampleSection section;

    public SampleItem(int pos, String tag, int iconRes, SampleSection section) {
        this.position = pos;
    	this.tag = tag;
        this.iconRes = iconRes;
        this.section = section;
        // The four-argument form makes the item blockable, so it stays disabled until the user is
        // authenticated.
        this.canBeBlockIfUserNotAuthent = true;
    }
    public SampleItem(int pos,String tag, int iconRes, SampleSection section,boolean canbeBlock) {
        this.position = pos;
    	this.tag = tag;
        this.iconRes = iconRes;
        this.section = section;
        this.canBeBlockIfUserNotAuthent = canbeBlock;
    }
}
