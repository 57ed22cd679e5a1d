package com.lorriza.buchoeonanis.activity;

// One earlier post's text, offered in the writing screen's history list.
class HistoryData {
    public String history;

    /**
     * The text is kept as given.
     */
    public HistoryData(String history) {
        this.history = history;
    }
}
