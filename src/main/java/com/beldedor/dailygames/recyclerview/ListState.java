package com.beldedor.dailygames.recyclerview;

public class ListState {
    /**
     * Load state of a paged list.
     */
    public enum LoadStatus {
        NORMAL, LOADING, END
    }
}
