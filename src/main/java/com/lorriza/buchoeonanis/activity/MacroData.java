/*
 * Holds one macro text with its numeric ID and an edit flag that starts false.
 */
package com.lorriza.buchoeonanis.activity;

class MacroData {
    public String macro = "";
    public int macroID = 0;
    public boolean bModifyOn = false;

    public MacroData(String macro, int macroID) {
        this.macro = macro;
        this.macroID = macroID;
        this.bModifyOn = false;
    }
}
