/*
 * Holds two template marker strings: "<<" for mappings and "<<a" for arrays.
 */
package com.calnelor.ultraman.git.server.typed.utils;

public enum  TemplateKeys {
  MAPPING("<<"),

  ARRAYS("<<a");

  String keyStr;

  TemplateKeys(String keystr) {
    keyStr = keystr;
  }

  public String getKeyStr() {
    return keyStr;
  }
}
