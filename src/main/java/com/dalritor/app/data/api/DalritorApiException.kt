package com.dalritor.app.data.api

/** Ошибка API Копейки. */
class DalritorApiException(message: String) : Exception(message)
