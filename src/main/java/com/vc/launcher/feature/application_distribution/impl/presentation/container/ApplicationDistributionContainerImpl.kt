package com.vc.launcher.feature.application_distribution.impl.presentation.container
