package com.dalritor.app.data.api

/** Ошибка API PLUM. */
class PlumApiException(message: String) : Exception(message)
