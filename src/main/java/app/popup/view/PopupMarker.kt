/*
 * Declares a member-less interface in the popup view package.
 */
package app.popup.view

interface PopupMarker
