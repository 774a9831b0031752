package com.calvodex.sdpod.v3api.entity;

/** Kinds of v3 fields; the metadata names each in lower case ("sub_form" for SUB_FORM). */
public enum FieldType {
    STRING, NUMBER, DATE, DATETIME, MEMORY, LOOKUP, SUB_FORM
}
