/*
 * The three stages a login flow can be in.
 */
package ru.jallario.app.ui.screens

enum class LoginStage { PASSWORD, TOTP, NEW_PASSWORD }
