package com.altero.pugpig.ui;

/**
 * Table of contents for an edition whose toc_style type is "stacked": each section row with its
 * articles stacked beneath it in one list. That is the list the standard provider's
 * TableOfContentsControl draws, and the content view styles it the same way (icon placement from
 * toc_style), so this provider is the standard one under the name that toc_style and Config's
 * TableOfContentsProviders use for it.
 */
public class StackedTableOfContentsProvider extends PPStandardTableOfContentsProvider
{
}
