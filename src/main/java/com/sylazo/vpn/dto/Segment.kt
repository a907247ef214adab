package com.sylazo.vpn.dto

/** Which screen a request comes from; sent by constant name. */
enum class Segment {
    Splash,
    Home,
}
