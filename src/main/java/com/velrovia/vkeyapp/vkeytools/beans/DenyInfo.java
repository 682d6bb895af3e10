package com.velrovia.vkeyapp.vkeytools.beans;

/**
 * description：被拒绝的证书信息
 */
public class DenyInfo {
}
