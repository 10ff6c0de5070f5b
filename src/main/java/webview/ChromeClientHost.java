package webview;

public class ChromeClientHost { public static class Client { public static int flags; } }
