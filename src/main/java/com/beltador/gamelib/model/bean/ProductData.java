/*
 * Two separate lists of SKU strings, itemSkus and subsSkus. Nothing initializes them, so either
 * may be null, and the setters keep the given list reference rather than a copy.
 */
package com.beltador.gamelib.model.bean;

import java.util.List;

public class ProductData {
    public List<String> itemSkus;
    public List<String> subsSkus;

    public List<String> getItemSkus() {
        return itemSkus;
    }

    public List<String> getSubsSkus() {
        return subsSkus;
    }

    public void setItemSkus(List<String> itemSkus) {
        this.itemSkus = itemSkus;
    }

    public void setSubsSkus(List<String> subsSkus) {
        this.subsSkus = subsSkus;
    }
}
