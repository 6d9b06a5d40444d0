package com.melleria.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melleria.base.utils.PreCheck;

import org.junit.Test;

/**
 * Callers pass String.valueOf(x) and optString results: the text "null" counts as blank for
 * isAnyBlankOrNull, but not for isAnyBlank.
 */
public class PreCheckTest {

    @Test
    public void nullTextCountsAsBlankOnlyForIsAnyBlankOrNull() {
        assertTrue(PreCheck.isAnyBlankOrNull("ok", "null"));
        assertTrue(PreCheck.isAnyBlankOrNull(String.valueOf((Object) null)));
        assertTrue(PreCheck.isAnyBlankOrNull("ok", " "));
        assertTrue(PreCheck.isAnyBlankOrNull("ok", null));
        assertFalse(PreCheck.isAnyBlankOrNull("ok", "nullable"));
        assertFalse(PreCheck.isAnyBlank("null"));
        assertTrue(PreCheck.isAnyBlank("ok", ""));
        assertTrue(PreCheck.isNoneBlank("a", "null"));
        assertFalse(PreCheck.isNoneBlank("a", " "));
    }
}
