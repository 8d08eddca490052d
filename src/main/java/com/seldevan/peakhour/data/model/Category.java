package com.seldevan.peakhour.data.model;

/** A product category; icon is the name of its drawable. */
public final class Category {
    public final String id, name, icon;
    public Category(String id, String name, String icon) {
        this.id = id; this.name = name; this.icon = icon;
    }
}
