package webview;

public class ViewClientHost { public static class Client { public static int flags; } }
