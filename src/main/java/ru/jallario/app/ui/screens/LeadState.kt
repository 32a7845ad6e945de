/*
 * Sealed set of lead form states: the form, sent, trial with login data, or trial refused.
 */
package ru.jallario.app.ui.screens

sealed interface LeadState {
  data object Form : LeadState
  data object Sent : LeadState
  data class Trial(val email: String, val password: String, val until: String) : LeadState
  data class TrialRefused(val error: String?) : LeadState
}
