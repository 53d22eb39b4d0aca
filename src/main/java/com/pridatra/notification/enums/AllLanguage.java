/*
 * Languages a notification can use; a stored language name must equal one of these constant names
 * exactly, because it is read back with valueOf.
 */
package com.pridatra.notification.enums;

public enum AllLanguage {
    English,
    Spanish,
    Portuguese,
    Indonesian,
    French,
    Vietnamese,
    Malaysia,
    Turkish,
    Russian,
    Thai,
    Polish,
    Ukrainian,
    German,
    Romanian,
    Bulgarian,
    Italian,
    Japanese,
    Korean,
    SimplifiedChinese,
    TraditionalChinese
}
