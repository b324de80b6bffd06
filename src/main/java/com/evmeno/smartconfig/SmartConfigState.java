package com.evmeno.smartconfig;

/**
 * SmartConfig配网的状态
 */
class SmartConfigState
{
    // 是否配网完成
    public boolean finished = false;
    // 报文的总计数
    public int total = 0;
    // 当前报文发送进度
    public int current = 0;
}
