package com.selrelor.airfilter;

/**
 * 用于混淆规则中，keep所有实现此接口的类
 */
public interface NoProguard {
}
