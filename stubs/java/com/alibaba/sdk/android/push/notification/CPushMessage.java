/*
 * Stand-in for the Alibaba Cloud push SDK's pass-through message (a push service, not served by
 * the package registries). The app reads none of its members.
 */
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {
}
