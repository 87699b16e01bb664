/*
 * Names the check's screens; ScanVideoFragment records itself in MyApplication.
 */
package com.aldarex.arkid.Structs;

/**
 * The screens of the check.
 */
public enum FragmentsEnum {
    ScanVideoFragment,
    ScanVideoFailedFragment,
    ResultSuccessFragment
}
