/*
 * Stand-in for the WeChat open SDK's IMediaObject (hand-off of a share to the WeChat app).
 * The real SDK is not served by any package registry reachable here, and the WeChat app is
 * not installed here; this type only has what the app uses.
 */
package com.tencent.mm.sdk.openapi;

/** Content carried by a WXMediaMessage. */
public interface IMediaObject {
}
