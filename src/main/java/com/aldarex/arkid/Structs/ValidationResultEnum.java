/*
 * Failure reasons; ReturnError sends the constant's name, such as FaceMatchFailed.
 */
package com.aldarex.arkid.Structs;

/**
 * Why a check failed, as the calling page receives it.
 */
public enum ValidationResultEnum {
    FaceMatchFailed
}
