package app.evredex.android.ui

/** The UI strings of each language, in the field order of [Str]. */
object Strings {
    private val en = Str(
        "Welcome to EvreDex", "Sign in to protect your connection", "Sign in with browser", "Scan QR",
        "Finish signing in in your browser…", "Cancel",
        "Protected", "Connecting…", "Reconnecting, attempt", "Not connected",
        "Connect", "Disconnect", "Please wait…",
        "Session", "Speed", "Traffic", "Server", "Kill switch on",
        "Settings", "Kill switch", "Blocks traffic outside the VPN (always-on VPN with lockdown in system settings)",
        "On", "Off", "Open VPN settings",
        "Dark theme", "Whitelist", "Local sites bypass the VPN", "Games mode", "Multipath for lower latency",
        "Language", "Log out",
        "Connection failed", "Could not connect to the server", "Try again",
        "You are already signed in", "Point the camera at the pairing QR code", "This is not an EvreDex pairing code",
        "Camera permission denied", "VPN permission denied", "Signed in",
        "Update available:", "Update", "Update failed", "You have the latest version", "Could not check for updates",
        "Check for updates",
    )

    private val ru = Str(
        "Добро пожаловать в EvreDex", "Войдите, чтобы защитить соединение", "Войти через браузер", "Сканировать QR",
        "Завершите вход в браузере…", "Отмена",
        "Защищено", "Подключение…", "Переподключение, попытка", "Не подключено",
        "Подключить", "Отключить", "Подождите…",
        "Сеанс", "Скорость", "Трафик", "Сервер", "Kill switch включён",
        "Настройки", "Kill switch", "Блокирует трафик вне VPN (постоянная VPN с блокировкой в настройках системы)",
        "Включён", "Выключен", "Открыть настройки VPN",
        "Тёмная тема", "Белый список", "Местные сайты идут мимо VPN", "Игровой режим", "Multipath для меньшей задержки",
        "Язык", "Выйти",
        "Не удалось подключиться", "Не удалось подключиться к серверу", "Повторить",
        "Вы уже вошли", "Наведите камеру на QR-код привязки", "Это не код привязки EvreDex",
        "Нет доступа к камере", "Нет разрешения на VPN", "Вход выполнен",
        "Доступно обновление:", "Обновить", "Не удалось обновить", "У вас последняя версия", "Не удалось проверить обновления",
        "Проверить обновления",
    )

    fun forLang(lang: String): Str = if (lang == "ru") ru else en
}
