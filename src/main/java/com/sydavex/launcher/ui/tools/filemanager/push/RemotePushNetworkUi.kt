/*
 * Turns the current IP, the card1 mode and its server URL into the text and flags the push screen
 * shows. Server mode always yields an online, QR-capable state whose address is the server TV page
 * carrying the token, and only its status line depends on the IP. Any other mode depends on
 * isReachableAddress, giving either an offline placeholder state or ip:port.
 */
package com.sydavex.launcher.ui.tools.filemanager.push

data class RemotePushNetworkUi(
    val offline: Boolean,
    val addressText: String,
    val hintText: String,
    val statusText: String,
    val qrAvailable: Boolean
) {
    companion object Factory {
        fun buildState(
            ip: String,
            card1Mode: String,
            card1ServerUrl: String,
            anyNetwork: Boolean,
            token: String,
            port: Int
        ): RemotePushNetworkUi {
            if (card1Mode == "server") {
                val urlBase = card1ServerUrl.trim().ifEmpty {
                    val defaultTvUrl = if ("http://api.tvpush.example/".contains("test")) {
                        "https://test.web.tvpush.example/tv/"
                    } else {
                        "https://tvpush.example/tv/"
                    }
                    defaultTvUrl
                }
                val cleanUrl = urlBase.removePrefix("http://").removePrefix("https://").trimEnd('/')
                val tvUrlWithToken = if (token.isBlank()) {
                    cleanUrl
                } else {
                    // The branches are tried in order; with token abc, "host/page?code=x&y=1"
                    // becomes "host/page?code=abc&y=1", "host/tv" becomes "host/tv/abc",
                    // "host/tv/old" becomes "host/tv/abc", and "host/page" becomes
                    // "host/page?code=abc".
                    when {
                        cleanUrl.contains("code=") -> cleanUrl.replace(Regex("code=[^&]*"), "code=$token")
                        cleanUrl.endsWith("/tv") -> "${cleanUrl.removeSuffix("/tv")}/tv/$token"
                        cleanUrl.matches(Regex(".*/tv/.*")) -> "${cleanUrl.replace(Regex("/tv/.*$"), "")}/tv/$token"
                        else -> cleanUrl + (if (cleanUrl.contains("?")) "&" else "?") + "code=$token"
                    }
                }
                val availability = if (anyNetwork) "任意网络均可使用" else "电脑与电视须连接在同一局域网 Wi-Fi"
                val status = if (isReachableAddress(ip)) "电视已就绪，等待接收文件..." else "当前无网络，无法推送文件"
                return RemotePushNetworkUi(
                    offline = false,
                    addressText = tvUrlWithToken,
                    hintText = availability,
                    statusText = status,
                    qrAvailable = true
                )
            }
            if (!isReachableAddress(ip)) {
                return RemotePushNetworkUi(
                    offline = true,
                    addressText = "暂无网络",
                    hintText = "请连接 Wi-Fi 或有线网络后再推送",
                    statusText = "当前无网络，无法推送文件",
                    qrAvailable = false
                )
            }
            val lanAddress = formatAddress(port, ip)
            return RemotePushNetworkUi(
                offline = false,
                addressText = lanAddress,
                hintText = "电脑与电视须连接在同一局域网 Wi-Fi",
                statusText = "电视已就绪，等待接收文件...",
                qrAvailable = true
            )
        }

        fun formatAddress(port: Int, ip: String): String {
            val cleanIp = ip.trim()
            return if (isReachableAddress(cleanIp)) "$cleanIp:$port" else "暂无网络"
        }

        fun isReachableAddress(ip: String): Boolean {
            val cleanIp = ip.trim()
            return cleanIp.isNotEmpty() && cleanIp != "—" && cleanIp != "0.0.0.0" && cleanIp != "127.0.0.1" && !cleanIp.startsWith("127.")
        }
    }
}
