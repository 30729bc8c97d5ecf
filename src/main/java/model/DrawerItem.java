/*
 * A plain pair of a title and an int type, with no logic.
 */
package model;

public class DrawerItem {

    public String title;
    public int type;
}
