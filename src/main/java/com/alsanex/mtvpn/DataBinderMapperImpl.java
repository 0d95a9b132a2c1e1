/*
 * Connects inflated layouts to their generated binding classes. The static table turns each
 * supported layout resource ID into an index from 1 to 22. getDataBinder switches on that index,
 * then reads the root view's tag to choose between the default binding and, for six layouts, a
 * separate sw400dp binding. Layout IDs missing from the table get null, a tagless view throws
 * RuntimeException, and an unrecognized tag throws IllegalArgumentException. collectDependencies
 * returns the data binding library's base adapters mapper, and the View[] overload never builds a
 * binding.
 */
package com.alsanex.mtvpn;

import android.util.SparseIntArray;
import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActivityAboutBindingImpl;
import unnamed.ActivityAppListBindingImpl;
import unnamed.ActivityAppListBindingSw400dpImpl;
import unnamed.ActivityDevicesBindingImpl;
import unnamed.ActivityHomeBindingImpl;
import unnamed.ActivityMessagesBindingImpl;
import unnamed.ActivityNetShareBindingImpl;
import unnamed.ActivityNetShareBindingSw400dpImpl;
import unnamed.ActivityPermissionBindingImpl;
import unnamed.ActivityPremiumBindingImpl;
import unnamed.ActivitySelectLangBindingImpl;
import unnamed.ActivitySelectLangBindingSw400dpImpl;
import unnamed.ActivityServerListBindingImpl;
import unnamed.ActivityServerListBindingSw400dpImpl;
import unnamed.ActivitySplashBindingImpl;
import unnamed.ActivityWifiSharingBindingImpl;
import unnamed.ActivityWifiSharingBindingSw400dpImpl;
import unnamed.DrawerMainBindingImpl;
import unnamed.DrawerMainBindingSw400dpImpl;
import unnamed.FragmentPermissionRequestBindingImpl;
import unnamed.FragmentTaskListBindingImpl;
import unnamed.ItemAccordionBindingImpl;
import unnamed.ItemAppBindingImpl;
import unnamed.ItemDeviceBindingImpl;
import unnamed.ItemMessageBindingImpl;
import unnamed.ItemMessageButtonBindingImpl;
import unnamed.ItemServerSimpleBindingImpl;
import unnamed.ItemTaskBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Keys are R.layout IDs and values are the case labels used in getDataBinder.
     * SparseIntArray.get returns 0 for a missing key, so the indices start at 1 and 0 means "not a
     * layout in this table". The initial capacity of 22 equals the number of entries put below.
     */
    public static final SparseIntArray layoutIds = new SparseIntArray(22);

    static {
        // Each index must match its case label in getDataBinder. Renumbering an entry without
        // changing its case would build the wrong binding class or fall through to null. A new
        // layout needs both a put here and a matching case.
        layoutIds.put(R.layout.activity_about, 1);
        layoutIds.put(R.layout.activity_app_list, 2);
        layoutIds.put(R.layout.activity_devices, 3);
        layoutIds.put(R.layout.activity_home, 4);
        layoutIds.put(R.layout.activity_messages, 5);
        layoutIds.put(R.layout.activity_net_share, 6);
        layoutIds.put(R.layout.activity_permission, 7);
        layoutIds.put(R.layout.activity_premium, 8);
        layoutIds.put(R.layout.activity_select_lang, 9);
        layoutIds.put(R.layout.activity_server_list, 10);
        layoutIds.put(R.layout.activity_splash, 11);
        layoutIds.put(R.layout.activity_wifi_sharing, 12);
        layoutIds.put(R.layout.drawer_main, 13);
        layoutIds.put(R.layout.fragment_permission_request, 14);
        layoutIds.put(R.layout.fragment_task_list, 15);
        layoutIds.put(R.layout.item_accordion, 16);
        layoutIds.put(R.layout.item_app, 17);
        layoutIds.put(R.layout.item_device, 18);
        layoutIds.put(R.layout.item_message, 19);
        layoutIds.put(R.layout.item_message_button, 20);
        layoutIds.put(R.layout.item_server_simple, 21);
        layoutIds.put(R.layout.item_task, 22);
    }

    @Override
    public List collectDependencies() {
        ArrayList result = new ArrayList(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent mapper, View view, int layoutId) {
        // For a layout ID not in the table this is 0, so the whole body is skipped and the method
        // returns null instead of throwing.
        int localizedLayoutId = layoutIds.get(layoutId);
        // Because of this check, layout IDs the table does not know return without the view's tag
        // ever being read.
        if(localizedLayoutId > 0) {
            // The tag is compared against exact strings of the form "layout/<name>_0" or
            // "layout-sw400dp/<name>_0", and the folder prefix decides which implementation class
            // is built.
            Object tag = view.getTag();
            if(tag == null) {
                // A known layout whose root view has no tag can't be matched to a variant, so this
                // fails loudly instead of returning null.
                throw new RuntimeException("view must have a tag");
            } else {
                // Each case accepts only the exact tag strings for its own layout. Example: for
                // R.layout.activity_app_list the table gives 2. A tag of
                // "layout-sw400dp/activity_app_list_0" then returns
                // ActivityAppListBindingSw400dpImpl, and "layout/activity_app_list_0" returns
                // ActivityAppListBindingImpl.
                switch(localizedLayoutId) {
                    case 1: {
                        if("layout/activity_about_0".equals(tag)) {
                            return new ActivityAboutBindingImpl(mapper, view);
                        }
                        // Any other tag ends here, including a tag that names a different layout.
                        // The message includes the received tag so a mismatched inflation can be
                        // traced.
                        throw new IllegalArgumentException("The tag for activity_about is invalid. Received: " + tag);
                    }
                    case 2: {
                        // The variant checks use exact string equality, so testing the sw400dp tag
                        // first gives the same result as testing the default tag first.
                        if("layout-sw400dp/activity_app_list_0".equals(tag)) {
                            return new ActivityAppListBindingSw400dpImpl(mapper, view);
                        }
                        if("layout/activity_app_list_0".equals(tag)) {
                            return new ActivityAppListBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_app_list is invalid. Received: " + tag);
                    }
                    case 3: {
                        if("layout/activity_devices_0".equals(tag)) {
                            return new ActivityDevicesBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_devices is invalid. Received: " + tag);
                    }
                    case 4: {
                        if("layout/activity_home_0".equals(tag)) {
                            return new ActivityHomeBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_home is invalid. Received: " + tag);
                    }
                    case 5: {
                        if("layout/activity_messages_0".equals(tag)) {
                            return new ActivityMessagesBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_messages is invalid. Received: " + tag);
                    }
                    case 6: {
                        if("layout-sw400dp/activity_net_share_0".equals(tag)) {
                            return new ActivityNetShareBindingSw400dpImpl(mapper, view);
                        }
                        if("layout/activity_net_share_0".equals(tag)) {
                            return new ActivityNetShareBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_net_share is invalid. Received: " + tag);
                    }
                    case 7: {
                        if("layout/activity_permission_0".equals(tag)) {
                            return new ActivityPermissionBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_permission is invalid. Received: " + tag);
                    }
                    case 8: {
                        if("layout/activity_premium_0".equals(tag)) {
                            return new ActivityPremiumBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_premium is invalid. Received: " + tag);
                    }
                    case 9: {
                        if("layout-sw400dp/activity_select_lang_0".equals(tag)) {
                            return new ActivitySelectLangBindingSw400dpImpl(mapper, view);
                        }
                        if("layout/activity_select_lang_0".equals(tag)) {
                            return new ActivitySelectLangBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_select_lang is invalid. Received: " + tag);
                    }
                    case 10: {
                        if("layout-sw400dp/activity_server_list_0".equals(tag)) {
                            return new ActivityServerListBindingSw400dpImpl(mapper, view);
                        }
                        if("layout/activity_server_list_0".equals(tag)) {
                            return new ActivityServerListBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_server_list is invalid. Received: " + tag);
                    }
                    case 11: {
                        if("layout/activity_splash_0".equals(tag)) {
                            return new ActivitySplashBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_splash is invalid. Received: " + tag);
                    }
                    case 12: {
                        // Here the default tag is tested before the sw400dp one. At most one of
                        // the two strings can equal the tag, so the order has no effect.
                        if("layout/activity_wifi_sharing_0".equals(tag)) {
                            return new ActivityWifiSharingBindingImpl(mapper, view);
                        }
                        if("layout-sw400dp/activity_wifi_sharing_0".equals(tag)) {
                            return new ActivityWifiSharingBindingSw400dpImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_wifi_sharing is invalid. Received: " + tag);
                    }
                    case 13: {
                        // drawer_main is one of the six layouts with an sw400dp variant class, and
                        // each such case tries both tag forms before throwing.
                        if("layout-sw400dp/drawer_main_0".equals(tag)) {
                            return new DrawerMainBindingSw400dpImpl(mapper, view);
                        }
                        if("layout/drawer_main_0".equals(tag)) {
                            return new DrawerMainBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for drawer_main is invalid. Received: " + tag);
                    }
                    case 14: {
                        if("layout/fragment_permission_request_0".equals(tag)) {
                            return new FragmentPermissionRequestBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for fragment_permission_request is invalid. Received: " + tag);
                    }
                    case 15: {
                        if("layout/fragment_task_list_0".equals(tag)) {
                            return new FragmentTaskListBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for fragment_task_list is invalid. Received: " + tag);
                    }
                    case 16: {
                        if("layout/item_accordion_0".equals(tag)) {
                            return new ItemAccordionBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for item_accordion is invalid. Received: " + tag);
                    }
                    case 17: {
                        if("layout/item_app_0".equals(tag)) {
                            return new ItemAppBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for item_app is invalid. Received: " + tag);
                    }
                    case 18: {
                        if("layout/item_device_0".equals(tag)) {
                            return new ItemDeviceBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for item_device is invalid. Received: " + tag);
                    }
                    case 19: {
                        if("layout/item_message_0".equals(tag)) {
                            return new ItemMessageBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for item_message is invalid. Received: " + tag);
                    }
                    case 20: {
                        if("layout/item_message_button_0".equals(tag)) {
                            return new ItemMessageButtonBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for item_message_button is invalid. Received: " + tag);
                    }
                    case 21: {
                        if("layout/item_server_simple_0".equals(tag)) {
                            return new ItemServerSimpleBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for item_server_simple is invalid. Received: " + tag);
                    }
                    case 22: {
                        if("layout/item_task_0".equals(tag)) {
                            return new ItemTaskBindingImpl(mapper, view);
                        }
                        throw new IllegalArgumentException("The tag for item_task is invalid. Received: " + tag);
                    }
                }
            }
        }
        // Reached for layout IDs absent from layoutIds, or for a table index that has no case.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent mapper, View[] views, int layoutId) {
        // The checks run left to right, so a null or empty array returns before views[0] is read.
        // Null is returned for an unknown layout or when the first view has a tag, so this
        // overload never constructs a binding.
        if(views == null || views.length == 0 || layoutIds.get(layoutId) <= 0 || views[0].getTag() != null) {
            return null;
        }
        // Only a known layout whose first view lacks a tag gets here, matching the single-view
        // method's failure for an untagged view.
        throw new RuntimeException("view must have a tag");
    }
}
