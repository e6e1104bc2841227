/* Stand-in for the game's native engine: implements every `native` method of the Java side and
 * prints each call with its arguments as one line through Java's System.out. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void say(JNIEnv *e, const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	int n = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	char *line = malloc(n + 1);
	va_start(ap, fmt);
	vsnprintf(line, n + 1, fmt, ap);
	va_end(ap);
	jclass sys = (*e)->FindClass(e, "java/lang/System");
	jobject out = (*e)->GetStaticObjectField(e, sys, (*e)->GetStaticFieldID(e, sys, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, out), "println", "(Ljava/lang/String;)V");
	jstring s = (*e)->NewStringUTF(e, line);
	(*e)->CallVoidMethod(e, out, println, s);
	(*e)->DeleteLocalRef(e, s);
	(*e)->DeleteLocalRef(e, out);
	(*e)->DeleteLocalRef(e, sys);
	free(line);
}

/* A Java string argument as text ("null" for null); release with REL. */
#define STR(x) const char *x##_ = x ? (*e)->GetStringUTFChars(e, x, NULL) : "null"
#define REL(x) if (x) (*e)->ReleaseStringUTFChars(e, x, x##_)

#define FN(cls, m) JNIEXPORT void JNICALL Java_com_privolio_extensions_##cls##_##m
#define V0(cls, m) FN(cls, m)(JNIEnv *e, jclass c) { say(e, #m "()"); }
#define V1(cls, m) FN(cls, m)(JNIEnv *e, jclass c, jstring a) { STR(a); say(e, #m "(%s)", a_); REL(a); }
#define V2(cls, m) FN(cls, m)(JNIEnv *e, jclass c, jstring a, jstring b) \
	{ STR(a); STR(b); say(e, #m "(%s, %s)", a_, b_); REL(a); REL(b); }

/* ICManager */
FN(network_insightcenter_ICManager, nativeICOnUserReward)(JNIEnv *e, jclass c, jstring a, jint amount)
{
	STR(a);
	say(e, "nativeICOnUserReward(%s, %d)", a_, (int) amount);
	REL(a);
}
V0(network_insightcenter_ICManager, nativeICOnShow)
V0(network_insightcenter_ICManager, nativeICOnHide)

/* BillingInterface */
V1(network_billing_BillingInterface, nativeBillingOnGotProduct)
V2(network_billing_BillingInterface, nativeBillingOnSuccess)
V1(network_billing_BillingInterface, nativeBillingOnRecord)
V1(network_billing_BillingInterface, nativeBillingOnCanceled)
V1(network_billing_BillingInterface, nativeBillingOnProcess)
V1(network_billing_BillingInterface, nativeBillingOnFailed)

/* WebViewWindow, SplashVideoView */
V0(gui_webview_WebViewWindow, nativeOpenUrlOnClose)
V0(gui_webview_WebViewWindow, nativeOpenUrlOnOpen)
V0(gui_videoscene_SplashVideoView, nativeNotifyVideoPlaybackEnd)

/* GetJarExManager */
V2(network_sdk_GetJarExManager, nativeOnPurchaseSucceeded)
V0(network_sdk_GetJarExManager, nativeOnUIClosed)
V0(network_sdk_GetJarExManager, nativeOnDeviceUnsupported)
V0(network_sdk_GetJarExManager, nativeOnBlacklisted)

/* FacebookManager */
V0(network_social_FacebookManager, nativeFbOnAuthorized)
V0(network_social_FacebookManager, nativeFbOnNotAuthorized)
V0(network_social_FacebookManager, nativeFbOnPostPictureSuccess)
V0(network_social_FacebookManager, nativeFbOnPostMessageSuccess)
V0(network_social_FacebookManager, nativeFbOnPostFailed)

/* TwitterManager */
V0(network_social_TwitterManager, nativeTwOnAuthorized)
V0(network_social_TwitterManager, nativeTwOnNotAuthorized)
V0(network_social_TwitterManager, nativeTwOnPostFailed)
V0(network_social_TwitterManager, nativeTwOnPostMessageSuccess)
V0(network_social_TwitterManager, nativeTwOnPostPictureSuccess)
