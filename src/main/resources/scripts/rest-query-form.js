// Placeholder: this data source adds nothing to its configuration form, so the platform's default
// form is used.
