package com.lorriza.buchoeonanis.activity;

// Writing makes one before it copies a picked attachment; the copy itself is Writing.getFile.
public class PathUtil {
}
