/*
 * Reads the host application's own declarations from PackageManager: its application-level
 * meta-data bundle, and the class names of its declared activities, services, receivers and
 * providers gathered into one set. Both entry points catch NameNotFoundException and print it, so
 * callers get a non-null result, an empty bundle or a possibly partial set, instead of an
 * exception. The four private collectors each issue a separate getPackageInfo query with a single
 * flag and copy out the name field of every component returned.
 */
package com.valretix.ads.checker.checker;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ManifestUtil {

    /**
     * Looks up the application by its own package name with GET_META_DATA, because without that
     * flag the platform leaves metaData unset.
     */
    static Bundle getApplicationMetaDataInfoList(Context context) {
        Bundle metaData = new Bundle();
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);

            // Keep the empty bundle when the application declares no meta-data
            if (ai.metaData != null) {
                metaData = ai.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return metaData;
    }

    @NonNull
    static Set<String> getManifestInfoList(@NonNull Context context) {
        // A set, so a name reported by more than one category is kept once, and callers test
        // membership by exact string match.
        Set<String> list = new HashSet<>();
        try {
            // The calls run in order, so if one lookup throws, names already added by the earlier
            // categories stay in the returned set and the later categories are skipped.
            list.addAll(getActivityInfo(context));
            list.addAll(getServiceInfos(context));
            list.addAll(getReceiverInfos(context));
            list.addAll(getProviderInfos(context));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return list;
    }

    @NonNull
    private static List<String> getActivityInfo(@NonNull Context context) throws PackageManager.NameNotFoundException {
        List<String> list = new ArrayList<>();

        PackageManager packageManager = context.getPackageManager();
        // GET_ACTIVITIES is needed for packInfo.activities to be filled; the other collectors use
        // GET_SERVICES, GET_RECEIVERS and GET_PROVIDERS the same way.
        PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        ActivityInfo[] servicesInfo = packInfo.activities;

        // A package that declares no activities comes back with a null array, which is turned into
        // an empty list.
        if (servicesInfo == null || servicesInfo.length < 1) {
            return list;
        }

        for (ActivityInfo activityInfo : servicesInfo) {
            list.add(activityInfo.name);
        }

        return list;
    }

    @NonNull
    private static List<String> getServiceInfos(@NonNull Context context) throws PackageManager.NameNotFoundException {
        List<String> list = new ArrayList<>();

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
        ServiceInfo[] servicesInfo = packInfo.services;

        if (servicesInfo == null || servicesInfo.length < 1) {
            return list;
        }

        for (ServiceInfo serviceInfo : servicesInfo) {
            list.add(serviceInfo.name);
        }

        return list;
    }

    @NonNull
    private static List<String> getReceiverInfos(@NonNull Context context) throws PackageManager.NameNotFoundException {
        List<String> list = new ArrayList<>();

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
        // Receivers are described by ActivityInfo, the same type used for activities, so their
        // name field is read the same way.
        ActivityInfo[] receiverInfos = packInfo.receivers;

        if (receiverInfos == null || receiverInfos.length < 1) {
            return list;
        }

        for (ActivityInfo receiverInfo : receiverInfos) {
            list.add(receiverInfo.name);
        }

        return list;
    }

    @NonNull
    private static List<String> getProviderInfos(@NonNull Context context) throws PackageManager.NameNotFoundException {
        List<String> list = new ArrayList<>();

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        ProviderInfo[] providerInfos = packInfo.providers;

        if (providerInfos == null || providerInfos.length < 1) {
            return list;
        }

        for (ProviderInfo providerInfo : providerInfos) {
            list.add(providerInfo.name);
        }

        return list;
    }


}
