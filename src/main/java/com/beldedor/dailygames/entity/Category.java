/*
 * Serializable category record that is compared by id alone, with a check for the special code
 * ALL.
 */
package com.beldedor.dailygames.entity;

import java.io.Serializable;

public class Category implements Serializable {

    public static final String CODE_ALL = "ALL";

    public int id;
    public String name; // 类目名字
    public String icon; //icon链接
    public String code; //类目代码
    public String color;

    public boolean isAllCategory() {
        return CODE_ALL.equals(code);
    }

    @Override
    public boolean equals(Object o) {
        // Two categories with the same id are equal even when their name or code differ.
        return o instanceof Category && ((Category) o).id == id;
    }

}
