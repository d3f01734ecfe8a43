package com.telrezo.app

import android.content.Intent
import android.speech.SpeechRecognizer

// ─── Speech Recognition ───────────────────────────────────────────────────────
internal var speechRecognizer: SpeechRecognizer? = null
internal var speechIntent: Intent? = null
internal var lastSpeechCallback = "window.AndroidSpeechResult"
