/*
 * Holds the numeric result codes and the JSON-formatted messages passed to the callbacks. Each
 * message is built once, when the class is loaded.
 */
package com.util;

/**
 * @Description: 配网回调结果参数
 */
public class ResultMessages {

    //代表配网成功
    public static int codeSuccess =1000;
    //代表配网失败
    public static int codeError =1001;
    //初始化配网失败回调代码
    public static   int codeStart =9400;
    //代表配置正确
    public static   int codeConfig =9402;
    //代表停止配网
    public static  int codeStop =9403;
    //代表配网处于进行中
    public static    int  codeProgress =9405;

    //代表配网成功
    public  static    String msgSuccess =toJsonMessage("success");
    //代表停止配网
    public  static    String msgStopSuccess =toJsonMessage("stop success");
    //代表提供的参数为空
    public  static    String msgEmptyParams=toJsonMessage("Parameters can not be empty");
    //代表配网处于进行中
    public  static    String msgProgressing=toJsonMessage("It is progressing");
    //代表配网已关闭
    public  static    String msgClosed =toJsonMessage("It is closed");
    //代表Android上下文为空
    public  static    String msgNoContext =toJsonMessage("Context is null");

    /**
     * 拼接回调消息
     */
    private static    String toJsonMessage(String message) {
        // The text is inserted without escaping, which gives valid JSON for the fixed literals
        // above. For example, "success" becomes {"message":"success"}.
        return "{\"message\":\"" + message + "\"}";
    }
}
