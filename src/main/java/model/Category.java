package model;

/** An expense category (table Category). */
public class Category {
    /** data_id */
    public String id;
    public String name;
    /** c_icon: index of the icon. */
    public int icon;
    public long deleteAt;
    public long syncAt;
}
