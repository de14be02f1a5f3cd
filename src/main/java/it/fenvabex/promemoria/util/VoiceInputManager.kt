/*
 * Wraps SpeechRecognizer for dictation. It creates one recognizer on first use, starts free-form
 * recognition in it-IT, and reports through exactly one of two callbacks. A final result goes to
 * onResult, while a failure or an empty result becomes a message string for onError.
 * startListening must come before stopListening has any effect, because the recognizer exists only
 * after the first start.
 */
package it.fenvabex.promemoria.util

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Free-form Italian speech through Android's SpeechRecognizer: the best result goes to onResult,
 * a recognizer error to onError as a short Italian message.
 */
class VoiceInputManager(
    private val context: Context,
    private val onResult: (String) -> Unit,
    private val onError: (String) -> Unit
) {
    /**
     * Created lazily by startListening and reused on later calls. It stays null until then.
     */
    private var recognizer: SpeechRecognizer? = null

    private val listener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            // Only the first candidate is used. The recognition list is ordered best first.
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            // A missing or blank result is reported as a no-match error, so the caller still gets
            // exactly one callback.
            if (text.isNullOrBlank()) onError(errorMessage(SpeechRecognizer.ERROR_NO_MATCH)) else onResult(text)
        }

        // The String argument selects the outer onError callback rather than this Int override, so
        // the call does not recurse.
        override fun onError(error: Int) = onError(errorMessage(error))
        // All the remaining listener callbacks do nothing, so only final results and errors reach
        // the caller.
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    fun startListening() {
        // The listener is registered once, when the recognizer is created. Later starts reuse that
        // same instance.
        val speech = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(listener)
            recognizer = it
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT")
        }
        speech.startListening(intent)
    }

    /**
     * This does nothing if startListening has never run.
     */
    fun stopListening() {
        recognizer?.stopListening()
    }

    /**
     * Network and network-timeout share one message. Any unmapped code shows as "errore" followed
     * by its number, so code 99 gives "errore 99".
     */
    private fun errorMessage(error: Int) = when (error) {
        SpeechRecognizer.ERROR_AUDIO -> "problema con l'audio"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "permesso del microfono mancante"
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "rete non disponibile"
        SpeechRecognizer.ERROR_NO_MATCH -> "nessuna corrispondenza"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "nessun parlato rilevato"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "riconoscimento occupato"
        else -> "errore $error"
    }
}
