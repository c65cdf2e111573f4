package app.permission.ui;

// 权限对话框的监听者
public class PermissionListener {
}
