package com.calvodex.sdpod.v3api;

/** The change a request makes to one field: its value before (null when the record is new) and after. */
public record FieldDiff(Object oldValue, Object newValue) {
}
