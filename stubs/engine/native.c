/*
 * Stand-in for the game engine, libnative.so: a plain JNI library, no game. It implements every
 * native method of the classes that are built and records each call, with its name and arguments,
 * in engine.Engine (stubs/java/engine/Engine.java), on the thread that made it. nativeTick is
 * counted and paced like a frame (16 ms); useImmersiveMode answers true, UrlRequested allows every
 * URL, and nativeGetPublicKey answers the key of the setting engine.publicKey (empty when unset).
 */
#include <jni.h>
#include <stdarg.h>
#include <unistd.h>

#if __has_include("com_privano_MainActivity.h")
#include "com_privano_MainActivity.h"
#endif
#if __has_include("com_privano_LicenseChecker.h")
#include "com_privano_LicenseChecker.h"
#endif
#if __has_include("com_privano_Store.h")
#include "com_privano_Store.h"
#endif
#if __has_include("com_privano_Notifications.h")
#include "com_privano_Notifications.h"
#endif
#if __has_include("com_privano_IronSourceInterface.h")
#include "com_privano_IronSourceInterface.h"
#endif
#if __has_include("com_privano_NKLoginWebView.h")
#include "com_privano_NKLoginWebView.h"
#endif

static jclass engine;
static jmethodID recordId, tickId, keyId;

/* The record is found through the class loader of the class whose native method was called. */
static jclass record_class(JNIEnv *env)
{
    if (!engine)
    {
        engine = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "engine/Engine"));
        recordId = (*env)->GetStaticMethodID(env, engine, "record", "(Ljava/lang/String;[Ljava/lang/Object;)V");
        tickId = (*env)->GetStaticMethodID(env, engine, "tick", "()V");
        keyId = (*env)->GetStaticMethodID(env, engine, "publicKey", "()Ljava/lang/String;");
    }
    return engine;
}

static jobject box(JNIEnv *env, const char *name, const char *sig, jvalue value)
{
    jclass cls = (*env)->FindClass(env, name);
    return (*env)->CallStaticObjectMethodA(env, cls, (*env)->GetStaticMethodID(env, cls, "valueOf", sig), &value);
}

#define I(x) box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){ .i = (x) })
#define F(x) box(env, "java/lang/Float", "(F)Ljava/lang/Float;", (jvalue){ .f = (x) })
#define Z(x) box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jvalue){ .z = (x) })

/* Records name with its count arguments, each a jobject. */
static void record(JNIEnv *env, const char *name, int count, ...)
{
    jclass cls = record_class(env);
    jobjectArray args = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/Object"), NULL);
    va_list ap;
    va_start(ap, count);
    for (int i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, args, i, va_arg(ap, jobject));
    va_end(ap);
    (*env)->CallStaticVoidMethod(env, cls, recordId, (*env)->NewStringUTF(env, name), args);
}

#define NATIVE(ret, cls, fn, ...) JNIEXPORT ret JNICALL Java_com_privano_##cls##_##fn(JNIEnv *env, jclass clazz, ##__VA_ARGS__)
#define CALL0(cls, fn) NATIVE(void, cls, fn) { record(env, #fn, 0); }

/* MainActivity */
NATIVE(jstring, MainActivity, nativeGetPublicKey)
{
    record(env, "nativeGetPublicKey", 0);
    return (jstring)(*env)->CallStaticObjectMethod(env, record_class(env), keyId);
}
NATIVE(void, MainActivity, nativeOnActivityResult, jint request, jint result, jobject data) { record(env, "nativeOnActivityResult", 3, I(request), I(result), data); }
NATIVE(jboolean, MainActivity, useImmersiveMode, jfloat width, jfloat height)
{
    record(env, "useImmersiveMode", 2, F(width), F(height));
    return JNI_TRUE;
}
NATIVE(void, MainActivity, nativeInputKeyDown, jint key, jint c) { record(env, "nativeInputKeyDown", 2, I(key), I(c)); }
NATIVE(void, MainActivity, nativeInputKeyUp, jint key, jint c) { record(env, "nativeInputKeyUp", 2, I(key), I(c)); }
NATIVE(void, MainActivity, nativeKeyDown, jint key, jint c) { record(env, "nativeKeyDown", 2, I(key), I(c)); }
CALL0(MainActivity, nativeBackSpace)
CALL0(MainActivity, nativeBackPressed)
NATIVE(void, MainActivity, nativeNotificationReceived, jboolean launched) { record(env, "nativeNotificationReceived", 1, Z(launched)); }
NATIVE(void, MainActivity, nativeDeepLinkURI, jstring uri) { record(env, "nativeDeepLinkURI", 1, uri); }
CALL0(MainActivity, nativeResume)
NATIVE(void, MainActivity, nativeLowMemory, jint level) { record(env, "nativeLowMemory", 1, I(level)); }
NATIVE(void, MainActivity, nativeTouchStarted, jfloat x, jfloat y, jint id) { record(env, "nativeTouchStarted", 3, F(x), F(y), I(id)); }
NATIVE(void, MainActivity, nativeTouchEnded, jfloat x, jfloat y, jint id) { record(env, "nativeTouchEnded", 3, F(x), F(y), I(id)); }
NATIVE(void, MainActivity, nativeTouchHeld, jfloat x, jfloat y, jint id, jboolean hover) { record(env, "nativeTouchHeld", 4, F(x), F(y), I(id), Z(hover)); }
NATIVE(void, MainActivity, nativeTouchCancelled, jfloat x, jfloat y, jint id) { record(env, "nativeTouchCancelled", 3, F(x), F(y), I(id)); }
CALL0(MainActivity, nativeGainedAudioFocus)
NATIVE(void, MainActivity, nativeLostAudioFocus, jboolean canDuck) { record(env, "nativeLostAudioFocus", 1, Z(canDuck)); }
NATIVE(void, MainActivity, nativeLoad, jobject main, jobject assets) { record(env, "nativeLoad", 2, main, assets); }
CALL0(MainActivity, nativeUnload)
CALL0(MainActivity, nativePause)
NATIVE(void, MainActivity, nativeResize, jint width, jint height) { record(env, "nativeResize", 2, I(width), I(height)); }
NATIVE(void, MainActivity, nativeTick)
{
    usleep(16000);
    (*env)->CallStaticVoidMethod(env, record_class(env), tickId);
}
NATIVE(void, MainActivity, nativeOrientationChanged, jint orientation) { record(env, "nativeOrientationChanged", 1, I(orientation)); }
NATIVE(void, MainActivity, nativeSurfaceCreated, jobject surface, jint width, jint height) { record(env, "nativeSurfaceCreated", 3, surface, I(width), I(height)); }
CALL0(MainActivity, nativeSurfaceDestroyed)
CALL0(MainActivity, nativeKeyboardHidden)
NATIVE(void, MainActivity, nativeRatingPromptResult, jint choice) { record(env, "nativeRatingPromptResult", 1, I(choice)); }
NATIVE(void, MainActivity, nativeInputTextChanged, jstring text) { record(env, "nativeInputTextChanged", 1, text); }

/* LicenseChecker */
NATIVE(void, LicenseChecker, nativeLicenseResult, jint result, jint reason) { record(env, "nativeLicenseResult", 2, I(result), I(reason)); }

/* Store */
NATIVE(void, Store, _1native_1itemCallback, jobjectArray items) { record(env, "_native_itemCallback", 1, items); }
NATIVE(void, Store, _1native_1updateTransactionCallback, jobjectArray orders, jint status, jboolean restore) { record(env, "_native_updateTransactionCallback", 3, orders, I(status), Z(restore)); }
NATIVE(void, Store, _1native_1updateSubscriptionCallback, jobjectArray orders, jint status) { record(env, "_native_updateSubscriptionCallback", 2, orders, I(status)); }
NATIVE(void, Store, _1native_1initCallback, jboolean supported) { record(env, "_native_initCallback", 1, Z(supported)); }

/* Notifications */
NATIVE(void, Notifications, Notifications_1PushNotesRegistrationSuccessful, jstring token) { record(env, "Notifications_PushNotesRegistrationSuccessful", 1, token); }

/* IronSourceInterface */
CALL0(IronSourceInterface, nativeOnInterstitialAdReady)
CALL0(IronSourceInterface, nativeOnInterstitialAdLoadFailed)
CALL0(IronSourceInterface, nativeOnInterstitialAdOpened)
CALL0(IronSourceInterface, nativeOnInterstitialAdClosed)
CALL0(IronSourceInterface, nativeOnInterstitialAdShowSucceeded)
CALL0(IronSourceInterface, nativeOnInterstitialAdShowFailed)
NATIVE(void, IronSourceInterface, nativeOnRewardedVideoAvailabilityChanged, jboolean available) { record(env, "nativeOnRewardedVideoAvailabilityChanged", 1, Z(available)); }
CALL0(IronSourceInterface, nativeOnRewardedVideoAdOpened)
CALL0(IronSourceInterface, nativeOnRewardedVideoAdClosed)
CALL0(IronSourceInterface, nativeOnRewardedVideoAdStarted)
CALL0(IronSourceInterface, nativeOnRewardedVideoAdEnded)
NATIVE(void, IronSourceInterface, nativeOnRewardedVideoAdRewarded, jstring name, jint amount) { record(env, "nativeOnRewardedVideoAdRewarded", 2, name, I(amount)); }
CALL0(IronSourceInterface, nativeOnRewardedVideoAdShowFailed)
CALL0(IronSourceInterface, nativeOnOfferwallOpened)
CALL0(IronSourceInterface, nativeOnOfferwallShowFailed)
NATIVE(void, IronSourceInterface, nativeOnOfferwallAdCredited, jint credit) { record(env, "nativeOnOfferwallAdCredited", 1, I(credit)); }
CALL0(IronSourceInterface, nativeOnGetOfferwallCreditsFailed)
CALL0(IronSourceInterface, nativeOnOfferwallClosed)
NATIVE(void, IronSourceInterface, nativeOnOfferwallAvailable, jboolean available) { record(env, "nativeOnOfferwallAvailable", 1, Z(available)); }

/* NKLoginWebView */
CALL0(NKLoginWebView, DidHide)
CALL0(NKLoginWebView, LoginFailed)
CALL0(NKLoginWebView, ManualClose)
NATIVE(jboolean, NKLoginWebView, UrlRequested, jstring url)
{
    record(env, "UrlRequested", 1, url);
    return JNI_TRUE;
}
