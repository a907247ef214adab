package com.sylazo.vpn.dto

data class ServersCache(val guid: String, val config: ServerConfig)
