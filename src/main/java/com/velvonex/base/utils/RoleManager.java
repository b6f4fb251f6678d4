/*
 * Singleton holder for the latest Role passed to setRole. BaseJsImpl reads it to answer the page's
 * sendRoleInfo call. Nothing is persisted, so the role is gone when the process ends.
 */
package com.velvonex.base.utils;

import com.velvonex.base.bean.Role;

/**
 * 保存当前上报的角色
 */
public class RoleManager {
    private static RoleManager mRoleManager;
    private Role mRole;

    private RoleManager() {
    }

    public static RoleManager getInstance() {
        if (mRoleManager == null) {
            synchronized (RoleManager.class) {
                if (mRoleManager == null) {
                    mRoleManager = new RoleManager();
                }
            }
        }
        return mRoleManager;
    }

    public void setRole(Role role) {
        mRole = role;
    }

    /**
     * 当前角色，未上报时为 null
     */
    public Role getRole() {
        return mRole;
    }
}
