package com.alrorio.qyj.wxapi;

/**
 * 微信支付 SDK 要求的固定类名，复用通用回调入口的处理逻辑。
 */
public class WXPayEntryActivity extends WXEntryActivity {}
