package com.dranoro.util;

/**
 * 请求权限接口类
 */
public interface PermissionInterface {
	/**
	 * @return 请求的权限集合数组
	 */
    String[] getPermissions();

    /**
     * 请求成功
     */
    void requestPermissionsSuccess();
    
    /**
     * 请求失败
     */
    void requestPermissionsFail();
    /**
     * @return 请求的code码
     */
    int getPermissionsRequestCode();
}
